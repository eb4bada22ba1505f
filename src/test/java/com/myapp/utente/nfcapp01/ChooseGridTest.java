package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChooseGridTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void launcherListsTheDefaultGrids() throws Exception {
        Activity first = Phone.launch().get();
        assertTrue(first instanceof ChooseGrid);
        assertEquals(Arrays.asList("ALLTAGS", "EmptySheet"), Phone.rows((ListView) first.findViewById(R.id.listGrid)));
    }
}
