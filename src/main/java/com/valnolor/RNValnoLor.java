/*
 * Bridges a React Native app to Google Cast on Android. JS calls the exported methods to find
 * devices, connect, and control playback, volume, mute and audio language, and the module reports
 * back through the connectionChanged, volumeChanged, deviceListChanged and mediaStatusChanged
 * events. startMonitoring registers the MediaRouter, session, cast-state and network listeners
 * once and emits the current state; stopMonitoring removes them, and isStarted decides whether
 * device-list events go out. Remote media callbacks rebuild a snapshot in currentMedia through
 * updateCurrentMedia, which emits only when isEqual sees a change. isMuted and preferedLanguage
 * keep what JS last asked for and are pushed again on connect or when a status update shows the
 * device differs.
 */
package com.valnolor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registered as both session manager listener and cast state listener, so this one instance
 * receives session lifecycle and cast state callbacks.
 */
class RNValnoLor extends ReactContextBaseJavaModule implements SessionManagerListener<Session>, CastStateListener {

  /**
   * Static, so the context from the most recent constructor call is shared by every instance and
   * by the anonymous listeners below.
   */
  private static ReactApplicationContext reactContext;

  public RNValnoLor(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * Set true by startMonitoring and false by stopMonitoring. It blocks double registration, and
   * while it is false no deviceListChanged event is sent.
   */
  private boolean isStarted = false;
  /**
   * Mute state JS last asked for. It is pushed to the device on CONNECTED and whenever a status
   * update finds the session's mute differs.
   */
  private boolean isMuted = false;
  private static String TAG =  "RNValnoLor";
  /**
   * Last media snapshot sent to JS, or null when nothing is loaded. updateCurrentMedia compares
   * new snapshots against it to skip duplicate events.
   */
  private Bundle currentMedia;
  /**
   * Normalised code from setLanguage ("en", "pt" or "es"). It stays null until setLanguage is
   * first called, and it is reapplied when the playing audio track differs.
   */
  private String preferedLanguage;

  @ReactMethod
  public void setupReceiverId(String receiverID) {
    // Sets the receiver id on the UI thread, then calls startMonitoring, which returns at once if
    // monitoring already started.
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.v("CNValnoLor", "Setup with receiverId: " + receiverID);
        CastContext.getSharedInstance().setReceiverApplicationId(receiverID);
        startMonitoring();
      }
    });
  }

  @ReactMethod
  public void startMonitoring() {
    // isStarted is read and set on the calling thread while registration is posted to the UI
    // thread. A second call before that posted work runs still returns early.
    if (!isStarted) {
      UiThreadUtil.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          MediaRouter router = MediaRouter.getInstance(reactContext);
          // Passive discovery callback that stays registered until stopMonitoring. Routes in the
          // live video or remote playback categories trigger routeUpdated.
          router.addCallback(
            new MediaRouteSelector.Builder()
              .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
              .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
              .build(), callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

          CastContext.getSharedInstance().getSessionManager().addSessionManagerListener(RNValnoLor.this);
          CastContext.getSharedInstance().addCastStateListener(RNValnoLor.this);

          // When a session already exists, JS gets its connection, volume and media state right
          // away instead of waiting for the next state change.
          CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
					if (castSession != null) {
					  castSession.addCastListener(sessionCastListener);

              WritableMap event = Arguments.createMap();
              // The state stays "connecting" until the session reports isConnected, and the device
              // name falls back to "Cast device" when no device is attached.
              event.putString("state", castSession.isConnected() ? "connected" : "connecting");

            if (castSession.getCastDevice() != null) {
              event.putString("device", castSession.getCastDevice().getFriendlyName());
            } else {
              event.putString("device", "Cast device");
            }
              sendEvent(reactContext, "connectionChanged", event);

            if (castSession.isConnected()) {
              WritableMap eventVolume = Arguments.createMap();
              eventVolume.putDouble("volume", castSession.getVolume());
              sendEvent(reactContext, "volumeChanged", eventVolume);
            }

            if (castSession.getRemoteMediaClient() != null) {
              castSession.getRemoteMediaClient().registerCallback(remoteMediaClientCallback);
              // mediaStatusChanged is sent whatever updateCurrentMedia returns, so JS gets the
              // snapshot here even when it matches the stored one.
              updateCurrentMedia();

              if (currentMedia != null) {
								sendEvent(reactContext, "mediaStatusChanged", Arguments.fromBundle(currentMedia));
							} else {
								sendEvent(reactContext, "mediaStatusChanged", null);
							}
            }
          }

					// The initial device list is emitted whether or not a session exists.
					WritableMap eventDev = Arguments.createMap();
					eventDev.putArray("devices", deviceList());

					sendEvent(getReactApplicationContext(), "deviceListChanged", eventDev);
        }
      });
      ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      // An empty NetworkRequest matches any network, so every network gain or loss reaches
      // mNetWorkCallback.
      cm.registerNetworkCallback(
        new NetworkRequest.Builder().build(),
        mNetWorkCallback
      );

      isStarted = true;

			// startScan posts its own UI-thread work, which runs after the registration posted
			// above because both go to the same thread in call order.
			this.startScan();
    }
  }

  @ReactMethod
  public void stopMonitoring() {
    // isStarted is cleared right away, before the posted removal runs, so routeUpdated stops
    // emitting immediately.
    if (isStarted) {
      UiThreadUtil.runOnUiThread(() -> {
				MediaRouter router = MediaRouter.getInstance(reactContext);
				router.removeCallback(callback);
				CastContext.getSharedInstance().getSessionManager().removeSessionManagerListener(RNValnoLor.this);
				CastContext.getSharedInstance().removeCastStateListener(RNValnoLor.this);

				CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
				if (castSession != null) {
					castSession.removeCastListener(sessionCastListener);
				}
			});

      isStarted = false;
      ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      // Only reached when isStarted is true, which is also the only state in which startMonitoring
      // registered this callback.
      cm.unregisterNetworkCallback(mNetWorkCallback);
    }
  }

  @ReactMethod
  public void startScan() {
    // Adds activeCallback with the active-scan flag. Every call schedules its own removal 15000 ms
    // later.
    UiThreadUtil.runOnUiThread(() -> {
      MediaRouter router = MediaRouter.getInstance(reactContext);
      router.addCallback(
        new MediaRouteSelector.Builder()
          .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
          .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
          .build(), activeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

      // Stop the active scan after 15 seconds
      Handler handler = new Handler();
      // new Handler() binds to the current looper, which is the UI thread's here because this runs
      // inside runOnUiThread.
      handler.postDelayed(() -> router.removeCallback(activeCallback), 15000);
    });
  }

  @ReactMethod
  public void getDevices(int timeout, Promise promise) {
    // Resolves at once with the routes MediaRouter knows now, shaped as { devices: [{ name,
    // identifier }] }. Unlike the other methods, this runs on the calling thread.
    WritableMap event = Arguments.createMap();
    event.putArray("devices", deviceList());

    promise.resolve(event);
  }

  @ReactMethod
  public void connect(String deviceId, Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      MediaRouter router = MediaRouter.getInstance(reactContext);
      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
      // When the current session is already on the requested device, JS gets its state and the
      // promise resolves true without touching routes.
      if (castSession != null && castSession.getCastDevice() != null && castSession.getCastDevice().getDeviceId().equals(deviceId)) {
        WritableMap event = Arguments.createMap();
        event.putString("state", castSession.isConnected() ? "connected" : "connecting");

        if (castSession.getCastDevice() != null) {
          event.putString("device", castSession.getCastDevice().getFriendlyName());
        } else {
          event.putString("device", "Cast device");
        }

        sendEvent(reactContext, "connectionChanged", event);

        promise.resolve(true);
      } else {
        // Otherwise the route with that id is selected. Later connection progress reaches JS
        // through the cast state callbacks rather than through this promise.
        MediaRouter.RouteInfo info = routeForId(deviceId);
        if (info != null) {
          router.selectRoute(info);
          promise.resolve(true);
        } else {
          // For an unknown id, a refreshed device list goes to JS if monitoring is on.
          this.routeUpdated();
        }
        promise.resolve(false);
      }
    });
  }

  @ReactMethod
  public void disconnect() {
    UiThreadUtil.runOnUiThread(() -> {
      // endCurrentSession(true) also stops the receiver application. With no session, a
      // disconnected event is sent only while monitoring.
      if (CastContext.getSharedInstance().getSessionManager().getCurrentCastSession() != null) {
        CastContext.getSharedInstance().getSessionManager().endCurrentSession(true);
      } else if (this.isStarted) {
        WritableMap event = Arguments.createMap();
        event.putString("state", "disconnected");
        sendEvent(reactContext, "connectionChanged", event);
      }
    });
  }

  @ReactMethod
	public void setVolume (double value) {
		UiThreadUtil.runOnUiThread(() -> {
			CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();

			if (castSession != null) {
				try {
					// value goes to the session unchanged, so callers use the Cast scale of 0.0 to
					// 1.0. A send failure is only logged.
					castSession.setVolume(value);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

  @ReactMethod
	public void setLanguage(String language) {
		String lng;
		// "ENG" or "en" gives "en", "POR" or "pt" gives "pt", and anything else, such as "fr",
		// falls back to "es".
		if (language.equalsIgnoreCase("ENG") || language.equalsIgnoreCase("EN")) {
			lng = "en";
		}
		else if (language.equalsIgnoreCase("POR") || language.equalsIgnoreCase("PT")){
			lng = "pt";
		} else {
			lng = "es";
		}

    // Stored before the session checks, so it can still be applied later by getCurrentLanguage or
    // updateCurrentMedia when no media is loaded yet.
    preferedLanguage = lng;
		UiThreadUtil.runOnUiThread(() -> {
			CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();

      if (castSession == null || castSession.getRemoteMediaClient() == null) {
        return;
      }

			MediaStatus mediaStatus = castSession.getRemoteMediaClient().getMediaStatus();

			if (mediaStatus == null || mediaStatus.getMediaInfo() == null) {
				return;
			}

			MediaInfo mediaInfo = mediaStatus.getMediaInfo();
			List<MediaTrack> tracks = mediaInfo.getMediaTracks();

			// Only media with more than one track is switched, and only tracks of audio type are
			// chosen.
			if (tracks != null && tracks.size() > 1) {
				for (MediaTrack track : tracks) {
					// Every matching audio track is activated in turn, so with duplicates the last
					// match wins.
					if (lng.equalsIgnoreCase(track.getLanguage()) && track.getType() == MediaTrack.TYPE_AUDIO) {
						castSession.getRemoteMediaClient().setActiveMediaTracks(new long[] { track.getId() });
            // The stream is unmuted on each switch, separately from the device-level mute kept in
            // isMuted.
            castSession.getRemoteMediaClient().setStreamMute(false);
					}
				}
			}
		});
	}

  @ReactMethod
  public void play() {
    UiThreadUtil.runOnUiThread(() -> {
      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
			// Without a session or media client this does nothing. The new player state reaches JS
			// through remoteMediaClientCallback.
			if (castSession != null && castSession.getRemoteMediaClient() != null) {
				castSession.getRemoteMediaClient().play();
			}
		});
  }

  @ReactMethod
  public void pause() {
    UiThreadUtil.runOnUiThread(() -> {
      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
			// Uses the same guard as play. The paused state arrives with the next status update.
			if (castSession != null && castSession.getRemoteMediaClient() != null) {
				castSession.getRemoteMediaClient().pause();
			}
		});
  }

  @ReactMethod
  public void setMuted(Boolean muted) {
    // Stored even without a session, so the next CONNECTED state or status update applies it.
    this.isMuted = muted;
    UiThreadUtil.runOnUiThread(() -> {
      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
      if(castSession != null) {
        try {
          castSession.setMute(muted);
        } catch (Exception e) {
          e.printStackTrace();
        }
			}
		});
  }

  @ReactMethod
  public void seekBy(double time) {
		UiThreadUtil.runOnUiThread(() -> {
			CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();

			if (castSession != null && castSession.getRemoteMediaClient() != null) {
				// time is in seconds and may be negative. At an approximate position of 30000 ms,
				// seekBy(-10) seeks to 20000 ms.
				long position = castSession.getRemoteMediaClient().getApproximateStreamPosition();
				MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(position + (long) (time * 1000)).build();
				castSession.getRemoteMediaClient().seek(seekOptions);
			}
		});
	}
  
  @ReactMethod
	public void seekTo (double position) {
		UiThreadUtil.runOnUiThread(() -> {
			CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
			if (castSession != null && castSession.getRemoteMediaClient() != null) {
				// position is in seconds and is truncated to whole milliseconds, so 12.3456
				// becomes 12345 ms.
				MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition((long) (position * 1000)).build();
				castSession.getRemoteMediaClient().seek(seekOptions);
			}
		});
	}
  
  @ReactMethod
	public void castMedia(ReadableMap data) {
		UiThreadUtil.runOnUiThread(() -> {
			CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();

			// The load happens only with a connected session and a contentId key. Otherwise the
			// call is dropped without any event.
			if (castSession != null && castSession.isConnected() && data.hasKey("contentId")) {
				MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(data.getString("contentId"));
				MediaMetadata mediaMetadata = new MediaMetadata();
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, data.getString("showName"));
				// "title" goes under a custom seriesTitle key rather than the standard subtitle
				// key, so it is not what updateCurrentMedia reports as "title".
				mediaMetadata.putString("seriesTitle", data.getString("title"));
				mediaInfoBuilder.setMetadata(mediaMetadata);

				JSONObject customData = new JSONObject();

				// customData carries contentId, catalog (as region) and token (as JWTToken) to the
				// receiver. If a put fails, it is logged and the load goes on with the keys
				// already put.
				try {
					customData.put("contentId", data.getString("contentId"));
					customData.put("region", data.getString("catalog"));
					customData.put("JWTToken", data.getString("token"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				mediaInfoBuilder.setCustomData(customData);

				MediaLoadRequestData.Builder mediaLoadRequestDataBuilder = new MediaLoadRequestData.Builder();
				mediaLoadRequestDataBuilder.setMediaInfo(mediaInfoBuilder.build());
				if (castSession.getRemoteMediaClient() != null) {
				  // The load uses the builder's default options. Playback state then reaches JS
				  // through remoteMediaClientCallback.
				  castSession.getRemoteMediaClient().load(mediaLoadRequestDataBuilder.build());
        }

			}
		});
	}

  @Override
  public String getName() {
    // The name JS uses to find this module, so it must match the JS side.
    return "RNValnoLor";
  }

  // SessionManagerListener Methods
  @Override
  public void onSessionEnded(Session s, int error) { }

  @Override
  public void onSessionEnding(Session s) { }

  @Override
  public void onSessionResumeFailed(Session s, int error) { }

  @Override
  public void onSessionResumed(Session s, boolean wasSuspended) { }

  @Override
  public void onSessionResuming(Session s, String sessionId) { }

  @Override
  public void onSessionStartFailed(Session s, int error) { }

  @Override
  public void onSessionStarted(Session s, String sessionId) {
    // Only logs. Connection events come from onCastStateChanged instead.
    Log.v(TAG, "onSessionStarted");

  }

  @Override
  public void onSessionStarting(Session s) { }

  @Override
  public void onSessionSuspended(Session s, int reason) { }

  // CastStateListener Methods
  @Override
  public void onCastStateChanged(int state) {

    Log.d(TAG, "onCastStateChanged: " + state);
    // NO_DEVICES_AVAILABLE and NOT_CONNECTED both map to "disconnected" with no device field, and
    // this is sent whether or not monitoring is on.
    if (state == CastState.NO_DEVICES_AVAILABLE || state == CastState.NOT_CONNECTED) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "disconnected");
      sendEvent(reactContext, "connectionChanged", event);
    } else if (state == CastState.CONNECTING) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "connecting");

      // The device field is left out when no session exists yet.
      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
      if (castSession != null) {
        if (castSession.getCastDevice() != null) {
          event.putString("device", castSession.getCastDevice().getFriendlyName());
        } else {
          event.putString("device", "Cast device");
        }
      }

      sendEvent(reactContext, "connectionChanged", event);
    } else if (state == CastState.CONNECTED) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "connected");

      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();

      // Attaches the listeners for sessions that connect after startMonitoring. The device name is
      // added only when a media client exists.
      if (castSession != null && castSession.getRemoteMediaClient() != null) {

        if (castSession.getCastDevice() != null) {
          event.putString("device", castSession.getCastDevice().getFriendlyName());
        } else {
          event.putString("device", "Cast device");
        }

        castSession.getRemoteMediaClient().registerCallback(remoteMediaClientCallback);
        castSession.addCastListener(sessionCastListener);
      }

      sendEvent(reactContext, "connectionChanged", event);

      // On connect, the volume is reported and the stored isMuted is pushed to the device, so a
      // mute set before connecting takes effect.
      if (castSession != null) {
        WritableMap eventVolume = Arguments.createMap();
        eventVolume.putDouble("volume", castSession.getVolume());
        sendEvent(reactContext, "volumeChanged", eventVolume);

        try {
          castSession.setMute(isMuted);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  // SessionCastListener
  private Cast.Listener sessionCastListener = new Cast.Listener() {
    @Override
    public void onApplicationStatusChanged() {
      super.onApplicationStatusChanged();
    }

    @Override
    public void onApplicationMetadataChanged(ApplicationMetadata meta) {
      super.onApplicationMetadataChanged(meta);
    }

    @Override
    public void onApplicationDisconnected(int status) {
      // When the receiver application disconnects, "disconnected" goes to JS directly, without the
      // isStarted check.
      super.onApplicationDisconnected(status);
      WritableMap event = Arguments.createMap();
      event.putString("state", "disconnected");
      sendEvent(reactContext, "connectionChanged", event);
    }

    @Override
    public void onActiveInputStateChanged(int v) {
      super.onActiveInputStateChanged(v);
    }

    @Override
    public void onStandbyStateChanged(int v) {
      super.onStandbyStateChanged(v);
    }

    @Override
    public void onVolumeChanged() {
      super.onVolumeChanged();
      Log.v(TAG, "Volume changed");

      // The volume is read from the current session, not from the callback, and nothing is sent
      // when no session is current.
      CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
      if (castSession != null) {
        WritableMap event = Arguments.createMap();
        event.putDouble("volume", castSession.getVolume());
        sendEvent(reactContext, "volumeChanged", event);
      }
    }
  };

  private RemoteMediaClient.Callback remoteMediaClientCallback = new RemoteMediaClient.Callback() {
    @Override
    public void onStatusUpdated() {
      // Status and metadata updates both go through updateCurrentMedia. JS gets mediaStatusChanged
      // only when the snapshot changed or the media went away, in which case it is sent as null.
      super.onStatusUpdated();

      if (updateCurrentMedia()) {
        if (currentMedia != null) {
					sendEvent(reactContext, "mediaStatusChanged", Arguments.fromBundle(currentMedia));
				} else {
				  sendEvent(reactContext, "mediaStatusChanged", null);
        }
      }
    }

    @Override
    public void onMetadataUpdated() {
      super.onMetadataUpdated();

      if (updateCurrentMedia()) {
        if (currentMedia != null) {
          sendEvent(reactContext, "mediaStatusChanged", Arguments.fromBundle(currentMedia));
        } else {
          sendEvent(reactContext, "mediaStatusChanged", null);
        }
      }
    }

    @Override
    public void onQueueStatusUpdated() {
      // Queue, preload, request and ad-break notifications are only passed to the base class.
      super.onQueueStatusUpdated();
    }

    @Override
    public void onPreloadStatusUpdated() {
      super.onPreloadStatusUpdated();
    }

    @Override
    public void onSendingRemoteMediaRequest() {
      super.onSendingRemoteMediaRequest();
    }

    @Override
    public void onAdBreakStatusUpdated() {
      super.onAdBreakStatusUpdated();
    }
  };

  // Discovering Devices Methods
  private ConnectivityManager.NetworkCallback mNetWorkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      super.onAvailable(network);
      Log.v("NetworkCallback", "onAvailable");
      // Each newly available network starts a 15 second active scan.
      startScan();
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
      super.onLosing(network, maxMsToLive);
      Log.v("NetworkCallback", "onLosing");
    }

    @Override
    public void onLost(Network network) {
      super.onLost(network);
      Log.v("NetworkCallback", "onLost");
      // On loss, an empty device list goes to JS at once if monitoring, then a rescan fills it
      // again from whatever routes remain.
      UiThreadUtil.runOnUiThread(() -> {
        WritableMap event = Arguments.createMap();
        event.putArray("devices", Arguments.createArray());

        if (isStarted) {
          sendEvent(getReactApplicationContext(), "deviceListChanged", event);
        }

        startScan();
      });
    }

    @Override
    public void onUnavailable() {
      super.onUnavailable();
      Log.v("NetworkCallback", "onUnavailable");
    }
  };

  /**
   * Passive callback added by startMonitoring. Every route add, remove or change sends the whole
   * device list again.
   */
  MediaRouter.Callback callback = new MediaRouter.Callback() {
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteAdded(router, route);
      routeUpdated();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteRemoved(router, route);
      routeUpdated();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteChanged(router, route);
      routeUpdated();
    }
  };

  /**
   * Handles routes the same way as callback but is a separate instance, so startScan can add and
   * remove it without ending the passive registration.
   */
  MediaRouter.Callback activeCallback = new MediaRouter.Callback() {
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteAdded(router, route);
      routeUpdated();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteRemoved(router, route);
      routeUpdated();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteChanged(router, route);
      routeUpdated();
    }
  };

  /**
   * Builds the list even when not monitoring but sends it only while isStarted.
   */
  private void routeUpdated() {
    WritableMap event = Arguments.createMap();
    event.putArray("devices", deviceList());

    if (this.isStarted) {
      sendEvent(getReactApplicationContext(), "deviceListChanged", event);
    }
  }

  private ReadableArray deviceList() {
    ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network activeNetwork = cm.getActiveNetwork();

    // With no active network the list is empty, even if MediaRouter still holds routes.
    if (activeNetwork == null) {
      return Arguments.createArray();
    }

    MediaRouter mediaRouter = MediaRouter.getInstance(getReactApplicationContext());
    List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
    Log.v(TAG, "Routes: " + routes.size());

    WritableArray list = Arguments.createArray();

    Set<String> processedIds = new HashSet<>();

    for (MediaRouter.RouteInfo route : routes) {
      // Only TV-type routes are listed, and routes sharing a name collapse to the first one seen.
      // Two routes named "Living Room" with ids A and B give one entry with id A.
      if (route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV && !processedIds.contains(route.getName())) {
        WritableMap item = Arguments.createMap();

        item.putString("name", route.getName());
        item.putString("identifier", route.getId());

        list.pushMap(item);

        processedIds.add(route.getName());
      }
    }

    return list;
  }

  /**
   * Searches all routes, not only TV ones, and returns null when no id matches.
   */
  private MediaRouter.RouteInfo routeForId(String identifier) {
    MediaRouter mediaRouter = MediaRouter.getInstance(getReactApplicationContext());
    List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();

    for (MediaRouter.RouteInfo route : routes) {
      if (route.getId().equals(identifier)) {
        return route;
      }
    }

    return null;
  }

  /**
   * Rebuilds the media snapshot from the current session and returns true when JS should be told.
   * It returns false only when a new snapshot matches the stored one under isEqual. A missing
   * session, client, status or media info clears currentMedia and still returns true, so callers
   * emit a null mediaStatusChanged.
   */
  private boolean updateCurrentMedia() {
		CastSession castSession = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();

		if (castSession != null && castSession.getRemoteMediaClient() != null) {
			MediaStatus mediaStatus = castSession.getRemoteMediaClient().getMediaStatus();

			if (mediaStatus != null && mediaStatus.getMediaInfo() != null) {
				MediaInfo mediaInfo = mediaStatus.getMediaInfo();

				Bundle data = new Bundle();
				data.putString("contentID", mediaInfo.getContentId());
				// The TITLE value goes out as "subtitle" and the SUBTITLE value as "title".
				// castMedia writes the show name under TITLE, so JS reads it back as "subtitle".
				// Media without metadata gives null for both.
				MediaMetadata metadata = mediaInfo.getMetadata();
				data.putString("subtitle", metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE));
				data.putString("title", metadata == null ? null : metadata.getString(MediaMetadata.KEY_SUBTITLE));
				// Milliseconds become seconds, so a stream of 95500 ms reports 95.5.
				data.putDouble("duration", mediaInfo.getStreamDuration() / 1000.0);
				data.putDouble("position", mediaStatus.getStreamPosition() / 1000.0);
				data.putDouble("volume", castSession.getVolume());
				data.putString("status", nameForPlayerStatus(mediaStatus.getPlayerState()));

        if (castSession.getCastDevice() != null) {
          data.putString("device", castSession.getCastDevice().getFriendlyName());
        } else {
          data.putString("device", "Cast device");
        }

        // lastUpdate is epoch milliseconds stored as a double. isEqual ignores it, so a timestamp
        // change alone never triggers an event.
        data.putDouble("lastUpdate", new Date().getTime());

        // When the session's mute differs from isMuted, it is sent again. "muted" then reports
        // what the session says after that call.
        if (castSession.isMute() != isMuted) {
          try {
            castSession.setMute(isMuted);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
				data.putBoolean("muted", castSession.isMute());

				List<MediaTrack> tracks = mediaInfo.getMediaTracks();
				ArrayList<String> languages = new ArrayList<>();
				// Keeps one entry per track in track order, including text tracks and null
				// languages.
				if (tracks != null && tracks.size() > 0) {
				  for (MediaTrack track : tracks) {
					  languages.add(track.getLanguage());
				  }
				}

				data.putStringArrayList("languages", languages);
        String currentLanguage = getCurrentLanguage(tracks, mediaStatus.getActiveTrackIds());
        if (preferedLanguage != null && currentLanguage.isEmpty() && !currentLanguage.equalsIgnoreCase(preferedLanguage)) {
          setLanguage(preferedLanguage);
        }
				data.putString("currentLanguage", currentLanguage);

        // The comparison covers contentID, status, device, volume, position and the number of
        // languages. A change to title, duration, mute or currentLanguage alone sends no event.
        if (isEqual(currentMedia, data)) {
          return false;
        } else {
          currentMedia = data;
        }
			} else {
				currentMedia = null;
			}
		} else {
			currentMedia = null;
		}

		return true;
	}

	private boolean isEqual(Bundle bundleA, Bundle bundleB) {
		String[] keyStrings = { "contentID", "status", "device" };
		String[] keyDoubles = { "volume", "position" };


		// A null bundle on either side counts as different, so the first snapshot after a null one
		// is always emitted.
		if (bundleA != null && bundleB != null) {
			for (String e : keyStrings) {
				// Strings are compared by value when both exist; otherwise they match only when
				// both are null.
				if (bundleA.getString(e) != null && bundleB.getString(e) != null) {
					if (!bundleA.getString(e).equals(bundleB.getString(e)))
						return false;
				} else if (bundleA.getString(e) != bundleB.getString(e)) {
					return false;
				}
			}

			for (String e : keyDoubles) {
				// Doubles must match exactly, so a position moving from 12.0 to 12.5 seconds
				// counts as a change.
				if (bundleA.getDouble(e) != bundleB.getDouble(e)) {
					return false;
				}
			}


			// Only list sizes are compared, so swapping one language for another leaves the
			// bundles equal.
			if (bundleA.getStringArrayList("languages").size() != bundleB.getStringArrayList("languages").size()) {
			  return false;
      }
		} else {
			return false;
		}

		return true;
	}

	private String getCurrentLanguage(List<MediaTrack> allTracks, long[] tracks) {
		String lng = "";

		// Without track data, the preference is returned as the current language, and that may be
		// null.
		if (tracks == null || allTracks == null) {
			return preferedLanguage;
		} else if (tracks.length > 0) {
		  // Uses only the first active id, whatever its track type. With active ids [7, 3] and
		  // track 7 in "pt", the result is "pt".
		  long currentId = tracks[0];
    	MediaTrack currentTrack = null;
		  for (MediaTrack track : allTracks) {
			  if (track.getId() == currentId) {
				  currentTrack = track;
        }
      }

      // When the playing track's language differs from the preference, the preference is applied
      // again through setLanguage, so a status from before a requested switch doesn't undo it.
      if (currentTrack != null && preferedLanguage != null && !preferedLanguage.equalsIgnoreCase(currentTrack.getLanguage())) {
        setLanguage(preferedLanguage);
      }

      // A first active id that matches no track, or a track without a language, gives "".
      if (currentTrack != null && currentTrack.getLanguage() != null) {
        lng = currentTrack.getLanguage();
      }
    }

		return lng;
	}

  // Send Events
  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         WritableMap params) {
    // Emits through the context passed in. params may be null, as when mediaStatusChanged reports
    // that no media is loaded.
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  private String nameForPlayerStatus(int state) {
    // PLAYER_STATE_UNKNOWN and any unlisted value are reported as "buffering".
    switch (state) {
      case MediaStatus.PLAYER_STATE_BUFFERING: return "buffering";
      case MediaStatus.PLAYER_STATE_IDLE: return "idle";
      case MediaStatus.PLAYER_STATE_PAUSED: return "paused";
      case MediaStatus.PLAYER_STATE_PLAYING: return "playing";
    }

    return "buffering";
  }
}
