package de.syrero.rain.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import de.syrero.rain.wear.util.SynchronizedDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WearUtil implements WearConstants {
    private static final String PREFERENCES = "MRain";
    private static DateFormat FORMAT;
    private static DateFormat TIME_FORMAT;
    private static DateFormat PRETTY_TIME_FORMAT;
    private static ArrayList providers;

    static {
        // sdk is assigned here, before its declaration. The later declaration has no initializer,
        // so the field keeps SDK_INT, or 3 if the reflective lookup below fails.
        sdk = 3;
        try {
            Field f = Build.VERSION.class.getField("SDK_INT");
            sdk = f.getInt(null);
        } catch (Throwable t) {
            // keep the default
        }
    }

    static int sdk;

    static {
        providers = new ArrayList();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Created once on the first call from the device's time format setting for the given context;
     * later calls ignore their context argument.
     */
    public static synchronized DateFormat getPrettyTimeFormat(Context context) {
        if (PRETTY_TIME_FORMAT == null) {
            PRETTY_TIME_FORMAT = new SynchronizedDateFormat(android.text.format.DateFormat.getTimeFormat(context));
        }

        return PRETTY_TIME_FORMAT;
    }

    public static ArrayList getProviderCopyrights(Context context, double top, double left, double right, double bottom) {
        return getProviderCopyrights(context, (float) top, (float) left, (float) right, (float) bottom);
    }

    private static ArrayList getProviderCopyrights(Context context, float top, float left, float right, float bottom) {
        ArrayList cs = new ArrayList(1);
        String last = null;
        synchronized (providers) {
            for (Object provider : getProviders()) {
                MyProvider p = (MyProvider) provider;

                if ((p.left < right && p.top > bottom && p.right > top && p.bottom < left)
                        || (top > right && p.top > bottom && p.right > top && p.bottom < left)
                        || (top > right && p.left < right && p.top > bottom && p.bottom < left)) {
                    if (cs.size() == 0 || !last.equals(p.copyright)) {
                        cs.add(p.copyright);
                        last = p.copyright;
                    }
                }
            }
        }
        return cs;
    }

    /**
     * tl[0], tl[1], br[0] and br[1] become top, left, right and bottom.
     */
    public static ArrayList getProviderCopyrights(Context context, double[] tl, double[] br) {
        return getProviderCopyrights(context, tl[0], tl[1], br[0], br[1]);
    }

    /**
     * Returns the live list, not a copy. The lock covers only reading the reference, so a caller
     * that iterates must hold the list's lock, as getProviderCopyrights does.
     */
    public static ArrayList getProviders() {
        synchronized (providers) {
            return providers;
        }
    }

    public static int getSdk() {
        return sdk;
    }

    public static synchronized DateFormat getServerDateFormat() {
        if (FORMAT == null) {
            // Uses English day and month names and UTC; WearService2 parses lastModified texts
            // with it.
            FORMAT = new SynchronizedDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH), UTC);
        }

        return FORMAT;
    }

    public static synchronized DateFormat getServerTimeFormat() {
        if (TIME_FORMAT == null) {
            // Four-digit UTC time with no separator: 14:05 becomes "1405".
            TIME_FORMAT = new SynchronizedDateFormat(new SimpleDateFormat("HHmm", Locale.ENGLISH), UTC);
        }

        return TIME_FORMAT;
    }

    public static String getSource(Context context, List copyrights, String separator) {
        StringBuilder providersDescription = new StringBuilder();

        // separator is put before every copyright, not between them: separator ", " with copyrights
        // a and b gives ", a, b".
        for (int i = 0; i < copyrights.size(); i++) {
            providersDescription.append(separator).append((String) copyrights.get(i));
        }

        return providersDescription.toString();
    }

    public static boolean hasSystemFeature(Context context, String featureName) {
        return context.getPackageManager().hasSystemFeature(featureName);
    }

    /**
     * Returns the resource as UTF-8 text, or null if reading fails. The result array grows by a
     * full copy on each read of up to 16 KiB.
     */
    public static String loadRawTextFile(Context context, int id) {
        InputStream in = context.getResources().openRawResource(id);

        String text = null;

        try {
            byte[] b = new byte[0];

            {
                byte[] b2 = new byte[1024 * 16];

                int read;

                while ((read = in.read(b2)) >= 0) {
                    byte[] b3 = new byte[b.length + read];

                    System.arraycopy(b, 0, b3, 0, b.length);

                    System.arraycopy(b2, 0, b3, b.length, read);

                    b = b3;
                }
            }

            text = new String(b, "UTF-8");
        } catch (IOException e) {
            Log.w("RainAlarm", "loadRawTextFile " + id, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return text;
    }

    /**
     * Reads up to 512 bytes at a time, copying into a larger array after each read. An empty
     * stream gives an empty array, and an IOException gives null. The stream is closed in every
     * case.
     */
    public static byte[] loadStream(InputStream is) {
        byte[] b = null;

        try {
            b = new byte[0];
            byte[] b2 = new byte[512];
            int read;

            while ((read = is.read(b2)) >= 0) {
                byte[] b3 = new byte[b.length + read];
                System.arraycopy(b, 0, b3, 0, b.length);
                System.arraycopy(b2, 0, b3, b.length, read);
                b = b3;
            }
        } catch (IOException e) {
            Log.w("RainAlarm", "failed reading from stream " + is.toString(), e);
            b = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return b;
    }

    /**
     * Clearing and refilling happen under one lock, so a reader holding that lock never sees a
     * half-filled list. addAll copies the elements, so later changes to the argument list do not
     * reach the stored list.
     */
    public static void setProviders(ArrayList providers) {
        synchronized (WearUtil.providers) {
            WearUtil.providers.clear();
            WearUtil.providers.addAll(providers);
        }
    }

    public static class MyProvider {
        public float top;
        public float left;
        public float bottom;
        public float right;
        public String copyright;

        public MyProvider(float top, float left, float bottom, float right, String copyright) {
            super();
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.copyright = copyright;
        }
    }
}
