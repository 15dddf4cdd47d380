package com.belbera.astroguru.consultancy;

import com.belbera.astroguru.SkyMapActivity;

/**
 * Books a consultation with an astrologer: the consultation site in the web screen that shows the
 * planetarium.
 */
public class ConsultancyActivity extends SkyMapActivity {

    @Override
    protected String getPageUrl() {
        return "https://consult.example/appointment/";
    }
}
