/*
 * Models one camera entry as public fields rendered to JSON by toString, and supplies a stream of
 * test data.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Func1;

public class CameraInfo implements Marker {

    public String name;
    public String local;
    public String address;
    public int status;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Emits a single list of 14 blank CameraInfo objects, with null strings and status 0, when
     * subscribed; the emitted 0 only triggers the map and is ignored.
     */
    public static Observable<ArrayList<CameraInfo>> genTestData() {
        return Observable.just(0)
                .map(new Func1<Integer, ArrayList<CameraInfo>>() {
                    @Override
                    public ArrayList<CameraInfo> call(Integer integer) {
                        ArrayList<CameraInfo> data = new ArrayList<>();
                        int total = 14;
                        for (int i=0; i<total; i++) {
                            data.add(new CameraInfo());
                        }
                        return data;
                    }
                });
    }
}
