/*
 * Stand-in for the Google IMA ad service, which can't be reached. Asked for an ad tag's ad, it
 * fetches the VAST tag from the tag's own server (one on 127.0.0.1 here) and answers with the tag's
 * first ad, as an IMA Ad (id, title, duration, skip offset), and its media file, or with an IMA ad
 * error when the tag can't be had or holds no ad. The player's ads (AdPlaybackController) and the
 * stand-in of ExoPlayer's IMA extension (ImaAdsLoader) ask it.
 */
package com.telvatix.ima;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ImaAdService {

    /** Called on the main thread with the ad, or the error. */
    public interface Callback {
        void onAdLoaded(Ad ad, AdMediaInfo media);

        void onAdError(AdError error);
    }

    private ImaAdService() {
    }

    /** Fetches the ad tag on a thread of its own. */
    public static void requestAd(String adTag, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Element vast = (Element) load(adTag).getElementsByTagName("Ad").item(0);
                if (vast == null) {
                    throw new IOException("no ad in " + adTag);
                }
                AdMediaInfo media = new AdMediaInfo(new URL(new URL(adTag), text(vast, "MediaFile")).toString());
                Element linear = (Element) vast.getElementsByTagName("Linear").item(0);
                String skip = linear == null ? "" : linear.getAttribute("skipoffset");
                Ad ad = ad(vast.getAttribute("id"), text(vast, "AdTitle"), seconds(text(vast, "Duration")),
                        skip.isEmpty() ? -1 : seconds(skip));
                main.post(() -> callback.onAdLoaded(ad, media));
            } catch (Exception e) {
                // Every failure, even a tag with no ad, becomes FAILED_TO_REQUEST_ADS here; IMA
                // has separate codes, such as VAST_EMPTY_RESPONSE.
                AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, e.toString());
                main.post(() -> callback.onAdError(error));
            }
        }, "ImaAdService").start();
    }

    private static Document load(String tag) throws Exception {
        try (InputStream in = new URL(tag).openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    /** A VAST duration, HH:MM:SS(.mmm), in seconds. */
    private static double seconds(String duration) {
        String[] hms = duration.split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
    }

    private static Ad ad(String id, String title, double duration, double skipOffset) {
        return (Ad) Proxy.newProxyInstance(Ad.class.getClassLoader(), new Class<?>[] {Ad.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAdId": return id;
                case "getTitle": return title;
                case "getDuration": return duration;
                case "isLinear": return true;
                case "isSkippable": return skipOffset >= 0;
                case "getSkipTimeOffset": return skipOffset;
                case "toString": return "Ad " + id + " " + title;
            }
            // Other Ad getters give false, zero or null here, whereas IMA's Ad reports the ad's
            // own data.
            Class<?> type = method.getReturnType();
            return type == boolean.class ? false : type == int.class ? 0 : type == double.class ? 0.0 : null;
        });
    }

    private static String text(Element element, String tag) throws IOException {
        if (element.getElementsByTagName(tag).getLength() == 0) {
            throw new IOException("no " + tag + " in the VAST ad");
        }
        return element.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
