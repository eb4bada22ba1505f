package com.myapp.utente.nfcapp01;

import android.support.v7.app.AppCompatActivity;

/** Skeleton until its issue is done. */
public class GridMainPage extends AppCompatActivity {
}
