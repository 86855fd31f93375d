// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HistoryClient {

    /**
     * Static, so every client shares one in-memory history that lasts only as long as the process,
     * unlike the real store kept by Play services.
     */
    private static final List<DataPoint> HISTORY = new ArrayList<>();

    HistoryClient() {
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (HISTORY) {
            HISTORY.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /** The recorded points of the request's types that start in its time range, one bucket per bucket-long slice holding any. */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.NANOSECONDS);
        long end = request.getEndTime(TimeUnit.NANOSECONDS);
        long width = request.getBucketDuration(TimeUnit.NANOSECONDS);
        TreeMap<Long, Map<DataType, List<DataPoint>>> slices = new TreeMap<>();
        synchronized (HISTORY) {
            for (DataPoint point : HISTORY) {
                long at = point.getStartTime(TimeUnit.NANOSECONDS);
                if (at >= start && at < end && request.getAggregatedDataTypes().contains(point.getDataType())) {
                    slices.computeIfAbsent((at - start) / width, k -> new LinkedHashMap<>())
                            .computeIfAbsent(point.getDataType(), k -> new ArrayList<>()).add(point);
                }
            }
        }
        List<Bucket> buckets = new ArrayList<>();
        for (Map<DataType, List<DataPoint>> slice : slices.values()) {
            List<DataSet> sets = new ArrayList<>();
            for (List<DataPoint> points : slice.values()) {
                // Raw points are returned per bucket, while a real aggregated read gives summed
                // points of the aggregate type instead.
                sets.add(new DataSet(points));
            }
            buckets.add(new Bucket(sets));
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }
}
