package net.altador.rangemastertimerv2;

import org.junit.Before;

import standin.StartApp;
import standin.TimerStandIn;

/**
 * The app started as the README's start command starts it, and a timer stand-in in reach.
 */
abstract class AppWithTimer {

    static final String ADDRESS = "00:1A:7D:DA:71:13";
    MainActivity activity;
    TimerStandIn timer;

    @Before
    public void startApp() {
        activity = StartApp.launch();
        timer = new TimerStandIn(ADDRESS, 4321, 0x5A);
    }
}
