package com.zalmevia.iemand.model;

// KEEP INCLUDES - put your custom includes here
import android.os.Handler;
import android.os.Looper;

import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.SettingsManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.snet.Request;
// KEEP INCLUDES END
/**
 * Entity mapped to table "PRICE".
 */
public class Price {

    private Long id;
    private String eng;
    private String nl;
    private float price;


    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Price() {
    }

    public Price(Long id, String eng, String nl, float price) {
        this.id = id;
        this.eng = eng;
        this.nl = nl;
        this.price = price;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEng() {
        return eng;
    }

    public void setEng(String eng) {
        this.eng = eng;
    }

    public String getNl() {
        return nl;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * The frequency name in the chosen language: Dutch for "nl", English otherwise.
     */
    public String getText() {
        return "nl".equals(SettingsManager.getLanguage()) ? nl : eng;
    }

    /**
     * Fetches and stores the prices off the main thread, falling back to the stored ones, then
     * posts a finished PricesLoadedEvent on the main thread, also when loading failed.
     */
    public static void loadPrices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IemandRequest request = new IemandRequest(null, Request.Method.GET, false);
                    request.addUrlPart("booking/frequencies");
                    if (!new NetworkDataProvider<List<Price>>(request, NetworkDataProvider.REQUEST_CODE_PRICES).load()) {
                        new DatabaseDataProvider<List<Price>, Price>(NetworkDataProvider.REQUEST_CODE_PRICES).load();
                    }
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new PricesLoadedEvent(true));
                        }
                    });
                }
            }
        }).start();
    }

    public static class PricesLoadedEvent {
        private final boolean finished;

        public PricesLoadedEvent(boolean finished) {
            this.finished = finished;
        }

        public boolean isFinished() {
            return finished;
        }
    }
    // KEEP METHODS END

}
