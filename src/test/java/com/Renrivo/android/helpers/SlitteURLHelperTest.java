package com.Renrivo.android.helpers;

import com.Renrivo.android.slitte.SlitteApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SlitteURLHelperTest {

    private final int m_iVersion = StaticMethods.getVersionCode(SlitteApp.getAppContext());

    @Test
    public void placeholdersAreReplacedWhateverTheirCaseAndFlagsStripped() {
        assertEquals("http://h/p?s=60021-08255&l=7001&os=Android&v=" + m_iVersion + "&x=1",
                SlitteURLHelper.replaceURLParams("http://h/p?s=##SiteID##&l=##LOCATIONID##&os=##os##&v=##Version##&x=1##norefresh####OnActivate=fn()##"));
        assertEquals("http://h/p?a=1", SlitteURLHelper.replaceURLParams("http://h/p?a=1"));
    }

    @Test
    public void appParamsAreAppendedAfterQueryOrAsQuery() {
        String strParams = "AppVersion=" + m_iVersion + "&OS=Android&SiteID=60021-08255&LocationID=7001&ColorScheme=1";
        assertEquals("http://h/p?" + strParams, SlitteURLHelper.addURLParams("http://h/p"));
        assertEquals("http://h/p?a=1&" + strParams, SlitteURLHelper.addURLParams("http://h/p?a=1"));
    }
}
