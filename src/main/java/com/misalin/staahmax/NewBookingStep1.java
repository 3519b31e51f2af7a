package com.misalin.staahmax;

import android.support.v7.app.AppCompatActivity;

public class NewBookingStep1 extends AppCompatActivity
{
}
