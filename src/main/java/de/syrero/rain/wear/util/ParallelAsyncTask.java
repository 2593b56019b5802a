/*
 * Base class for tasks that should run side by side rather than one after another. On SDK 11 or
 * higher it starts the task on AsyncTask.THREAD_POOL_EXECUTOR through reflection. On older SDKs,
 * or when the lookup fails, it falls back to plain execute().
 */
package de.syrero.rain.wear.util;

import android.os.AsyncTask;
import android.util.Log;

import de.syrero.rain.wear.WearUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public AsyncTask executeParallel(Params... argument) {
        // executeOnExecutor is looked up by reflection so older SDKs still work
        if (WearUtil.getSdk() >= 11) {
            try {
                Field f = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
                Executor executor = (Executor) f.get(null);

                Method md = null;

                // Takes the first public method with that name. Its signature is not checked.
                for (Method m : AsyncTask.class.getMethods()) {
                    if (m.getName().equals("executeOnExecutor")) {
                        md = m;
                        break;
                    }
                }

                // If no such method exists, control falls through to execute() below.
                if (md != null) {
                    // invoke receives the executor and the whole argument array as two separate
                    // values, which matches the (Executor, Params...) parameters of
                    // executeOnExecutor.
                    return (AsyncTask) md.invoke(this, executor, argument);
                }
            } catch (IllegalArgumentException e) {
                Log.w("RainAlarm", "should not happen", e);
            } catch (IllegalAccessException e) {
                Log.w("RainAlarm", "should not happen", e);
            } catch (InvocationTargetException e) {
                Log.w("RainAlarm", "should not happen", e);
            } catch (NoSuchFieldException e) {
                Log.w("RainAlarm", "should not happen", e);
            }
        }

        // Reached on older SDKs, when the method is absent, or after any of the caught reflection
        // exceptions has been logged.
        return execute(argument);
    }
}
