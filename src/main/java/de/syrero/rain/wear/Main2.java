package de.syrero.rain.wear;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;

import de.syrero.rain.wear.util.ParallelAsyncTask;
import de.syrero.rain.wear.util.RemotePreferences;

import java.util.concurrent.atomic.AtomicBoolean;

public class Main2 extends Activity implements WearConstants {
	private static final int REQUEST_CODE_MAIN = 88;

	private Object sync = new Object();
	/**
	 * Both are guarded by sync. started keeps onResume from starting twice until onPause clears
	 * it. reallyStarted records that Main was launched, the only case in which Main's result
	 * finishes this activity.
	 */
	private boolean started = false, reallyStarted = false;

	Handler handler;

	ParallelAsyncTask<Void, Void, Void> starter, starter2;

	RemotePreferences remotePreferences;

	RemotePreferences.Callback callback;

	Object doneSync = new Object();

	boolean roundSet = false;
	boolean loaded = false;

	/**
	 * Cleared when getCopyrights finds no connection, since then no request went out and starter2
	 * must not wait for an answer.
	 */
	boolean waitForCopyrights = true;

	boolean round = false;

	/**
	 * Paired index by index with the defaults array built in start; the last key's float value is
	 * what starts starter2.
	 */
	String[] keys = new String[] { PREFERENCES_ANIMATION_INTERVAL,
			PREFERENCES_ANIMATION_RATE, PREFERENCES_VIEWING_DIRECTION,
			PREFERENCES_TRANSPARENCY, PREFERENCES_SHOW_RADIUS,
			PREFERENCES_RADIUS_NEW, PREFERENCES_SECTOR_FROM,
			PREFERENCES_SECTOR_TO, PREFERENCES_LATITUDE_ACTUAL,
			PREFERENCES_LONGITUDE_ACTUAL };

	/**
	 * Serves as its own lock; true once remotePreferences and wearLoader are released, so onPause
	 * and starter2 release them at most once between them.
	 */
	AtomicBoolean cleanedPreferences = new AtomicBoolean(false);

	Runnable timeout = new Runnable() {
		public void run() {

		}
	};

	WearLoader2 wearLoader = null;

	private void start() {
		synchronized (sync) {
			started = true;
		}

		// What onPause released is opened anew below, and is to be released again.
		synchronized (cleanedPreferences) {
			remotePreferences = null;
			wearLoader = null;
			cleanedPreferences.set(false);
		}

		// Runs off the main thread because getCopyrights goes through getNodes, which throws on
		// the main thread before node ids are fetched and otherwise may block in await().
		starter = new ParallelAsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				wearLoader = WearLoader2.getInstance(Main2.this);

				try {
					wearLoader.getCopyrights();
				} catch (WearLoader2.NoConnectionAvailableException2 e) {
					Log.w(TAG, "no wear connection available");

					waitForCopyrights = false;
				}

				remotePreferences = new RemotePreferences(Main2.this,
						WearUtil.getPreferences(Main2.this));

				// Same order and length as keys, so each default lines up with its key by
				// position.
				Object[] defaults = new Object[] {
						Integer.valueOf(DEFAULT_ANIMATION_INTERVAL),
						Integer.valueOf(DEFAULT_ANIMATION_RATE),
						Boolean.valueOf(DEFAULT_VIEWING_DIRECTION),
						Integer.valueOf(35), Boolean.valueOf(DEFAULT_SHOW_RADIUS),
						Float.valueOf(DEFAULT_RADIUS),
						Integer.valueOf(DEFAULT_SECTOR_FROM),
						Integer.valueOf(DEFAULT_SECTOR_TO), Float.valueOf(360),
						Float.valueOf(360) };

				callback = new RemotePreferences.Callback() {

					public void get(String key, int value) {
					}

					public void get(String key, boolean value) {
					}

					public void get(String key, long value) {
					}

					public void get(String key, float value) {
						// Only the longitude float starts the second stage; the status check skips
						// it while it is already running.
						if (key.equals(PREFERENCES_LONGITUDE_ACTUAL)) {
							if (starter2 != null
									&& starter2.getStatus() != AsyncTask.Status.RUNNING) {
								starter2.executeParallel();
							}
						}
					}

				};

				remotePreferences.getAll(keys, defaults, callback);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

		};

		starter2 = new ParallelAsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				if (waitForCopyrights) {
					WearService2.waitForCopyrights();
				}

				// loaded is set and tested in one locked step, so whichever of this task and the
				// layout listener comes second launches Main.
				synchronized (doneSync) {
					loaded = true;
					tryStart(false);
				}

				synchronized (cleanedPreferences) {
					if (!cleanedPreferences.get()) {
						remotePreferences.close();
						wearLoader.close();

						cleanedPreferences.set(true);
					}
				}

				return null;
			}

		};

		starter.executeParallel();

		handler.postDelayed(timeout, 5000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MAIN:
			synchronized (sync) {
				// Finishes, with no closing transition, only after tryStart actually launched
				// Main.
				if (reallyStarted) {
					finish();

					overridePendingTransition(0, 0);
				}
			}

			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		setContentView(R.layout.empty);

		WatchViewStub stub = (WatchViewStub) findViewById(R.id.stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

			public void onLayoutInflated(WatchViewStub stub) {
				round = stub.findViewById(R.id.squareLayout) == null;

				synchronized (doneSync) {
					roundSet = true;
					tryStart(true);
				}
			}

		});

		setProgressBarIndeterminateVisibility(true);
		getWindow().setWindowAnimations(R.style.NoWindowAnimation);
	}

	@Override
	protected void onPause() {
		super.onPause();

		synchronized (cleanedPreferences) {
			if (!cleanedPreferences.get()) {
				if (remotePreferences != null) {
					remotePreferences.removeAll(keys, callback);
					remotePreferences.close();
				}

				if (wearLoader != null) {
					wearLoader.close();
				}

				cleanedPreferences.set(true);
			}
		}

		synchronized (sync) {
			// Cleared so that the next onResume calls start again; any task not yet finished is
			// cancelled.
			started = false;

			if (starter != null && starter.getStatus() != AsyncTask.Status.FINISHED) {
				starter.cancel(true);
			}

			if (starter2 != null && starter2.getStatus() != AsyncTask.Status.FINISHED) {
				starter2.cancel(true);
			}
		}

		handler.removeCallbacks(timeout);
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean start;

		synchronized (sync) {
			start = !started;
		}

		if (start) {
			start();
		}
	}

	/**
	 * Builds the intent for Main from this activity's intent, copying the action and, only when
	 * present, the widget id and notification extras. For example, an incoming widgetId of 7
	 * reaches Main as 7. The round flag is always added.
	 */
	void realStart(boolean layoutInflated) {
		Intent intent = getIntent();
		Intent main;

		if (intent != null) {
			main = new Intent(intent.getAction(), null, Main2.this, Main.class);

			if (intent.hasExtra(KEY_WIDGET_ID)) {
				main.putExtra(KEY_WIDGET_ID,
						intent.getIntExtra(KEY_WIDGET_ID, -1));
			}

			if (intent.hasExtra(KEY_NOTIFICATION)) {
				main.putExtra(KEY_NOTIFICATION,
						intent.getBooleanExtra(KEY_NOTIFICATION, false));
			}
		} else {
			main = new Intent(Main2.this, Main.class);
		}

		main.putExtra("round", round);

		startActivityForResult(main, REQUEST_CODE_MAIN);

		overridePendingTransition(0, 0);
	}

	/**
	 * Called from the layout listener and from starter2, and both flags must be set. They are
	 * reset before launching, so Main opens once per pair of signals.
	 */
	void tryStart(boolean layoutInflated) {
		synchronized (doneSync) {
			if (roundSet && loaded) {
				handler.removeCallbacks(timeout);

				roundSet = false;
				loaded = false;

				synchronized (sync) {
					reallyStarted = true;
				}

				realStart(layoutInflated);
			}
		}
	}
}
