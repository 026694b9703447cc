/*
 * Supplies the two pieces of the host that Robolectric does not: a static parser for file-chooser
 * results and a print manager. MainActivityTest registers both through its Config. The parser
 * turns an OK result that carries a data Uri into a one-element array. The print manager records
 * the job name and returns no job.
 */
package com.ralrelor.lawoffice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part that Robolectric lacks: the WebView provider's parseResult and a print service. */
public class HostShadows {

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Any code other than RESULT_OK, a missing intent or an intent without data gives
            // null, which is what the cancelled-pick test expects the callback to receive.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
            return new Uri[] { data.getData() };
        }
    }

    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * The field is static so tests can read the name after the call; nothing here resets it
         * between tests.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            return null;
        }
    }
}
