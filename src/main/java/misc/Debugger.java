/*
 * Logs a message under the wifilocator tag and appends it, stamped with day, month and time but no
 * year, to a text file in external storage.
 */
package misc;

import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Debugger {

    public static void writeDebugfile(String m) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM, HH:mm:ss", Locale.getDefault());
        String datum = sdf.format(date);


        // The leading newline puts each entry on its own line, because the file below is opened in
        // append mode and never cleared.
        m = "\n" + datum + ":  " + m;
        Log.d("wifilocator", m);
        try (FileOutputStream stream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/wifi-locater-debug.txt", true)) {
            stream.write(m.getBytes());
            stream.flush(); // file needs to be flushed and closed so it can be read; the try closes it
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


}
