package com.JalreTec.mawa3ed;

import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android's system does for the app and Robolectric leaves to the test: started services are
 * created once and handed their intents.
 */
final class AppHost
{
    private final Map< String, ServiceController< ? extends Service > > services = new HashMap<>();

    void runStartedServices() throws Exception
    {
        ShadowApplication application = shadowOf( RuntimeEnvironment.getApplication() );
        Intent intent;

        while ( ( intent = application.getNextStartedService() ) != null ) {
            service( intent.getComponent().getClassName() ).withIntent( intent ).startCommand( 0, 1 );
        }
    }

    ServiceController< ? extends Service > service( String className ) throws Exception
    {
        ServiceController< ? extends Service > controller = services.get( className );

        if ( controller == null ) {
            controller = Robolectric.buildService( Class.forName( className ).asSubclass( Service.class ) ).create();
            services.put( className, controller );
        }

        return controller;
    }
}
