/*
 * Pulls workout data from the Google Fit history API and stores one summary row per kept activity
 * code in a local table. connect() builds the fitness options and API client, and onConnected
 * starts readActivities, which asks for activity summaries in one-second buckets from the start
 * time up to now. readBucket walks those buckets, and every data point found triggers a second
 * read of speed, steps, calories and distance over that point's span. accumulateMetrics folds each
 * answer into a record, filtered by the chosen device's package. The shared counters bucketIndex
 * and pendingReads decide when all reads are done, after which processRecords filters, merges and
 * stores the records and runs the success actions.
 */
package com.beldevio.android.appexe.core;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

import android.content.IntentSender;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.beldevio.android.appexe.copperpayroll.R;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

/**
 * Reads activity buckets from Google Fit starting at the "startdatetime" argument, issues a
 * follow-up read for each activity data point, merges the results per activity code into rows of
 * the "table" argument, and then runs the "success" callback actions. The flow starts with
 * connect(); readActivities runs from the onConnected override.
 */
public class GoogleFitIntegration implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so every instance shares it and each connect() call replaces the client built by the
     * one before.
     */
    public static GoogleApiClient googleApiClient;
    private JsonObject arguments;
    private JsonObject callbacks;
    private FitnessOptions fitnessOptions;
    /**
     * Set in connect() and checked for granted permissions in onConnected, so connect must run
     * first.
     */
    private GoogleSignInAccount account;
    private String startDateTime;
    private String tableName;
    /**
     * devicePackage and alternatePackage are substrings matched against the source app package of
     * each data point; they are set together from the device argument, and devicePackage stays
     * null for any device other than mi, noise or fitbit.
     */
    private String devicePackage;
    private String deviceName;
    private String alternatePackage = "";
    private int lastSyncCount = 0;
    private int lastRecordCount = 0;
    private Set<String> supportedActivityCodes;

    /**
     * stepCount holds only the last steps value seen, not a total. lastEndTime is that point's end
     * in milliseconds.
     */
    private int stepCount = 0;
    private long lastEndTime = 0;
    private int activityType = 0;

    /**
     * records, buckets, bucketIndex and pendingReads are reset together in onBucketsResponse and
     * then shared by all the read callbacks of one run.
     */
    private List<JsonObject> records;
    private ArrayList<Bucket> buckets = null;
    /**
     * Index of the next bucket readBucket has not yet looked at; between resets it only grows.
     */
    private int bucketIndex = 0;
    /**
     * Follow-up reads issued but not yet answered: raised in fetchOtherData, lowered once in
     * either the success or the failure handler.
     */
    private int pendingReads = 0;
    private com.beldevio.android.appexe.core.pages.PageContext pageStore;

    /**
     * Reads the device, startdatetime and table arguments once, resolving any placeholder against
     * the data of the page that is current at construction, and keeps the resolved strings.
     */
    public GoogleFitIntegration(JsonObject arguments, JsonObject callbacks){
        this.arguments = arguments;
        this.callbacks = callbacks;
        pageStore = PageUtils.getCurrentPage();

        // Supported activity codes
        String[] codes = {
                "1",    // Cycling
                "7",    // Walking
                "108",  // Walking
                "8",    // Running
                "85",   // Table Tennis
                "87",   // Tennis
                "58",   // Running (treadmill)
                "97",   // Weightlifting
                "32",   // Golf
                "82",   // Swimming
                "83",   // Swimming
                "84"    // Swimming
        };
        supportedActivityCodes = new HashSet<>(Arrays.asList(codes));

        deviceName = arguments.get("device").toString();
        if (PageUtils.containsDatePlaceholder(deviceName)){
            deviceName = PageUtils.resolveValue(pageStore.getPageData(), deviceName, null);
        }

        // Device names match case-insensitively; fitbit data may also come from a package
        // containing fittofit, while mi and noise use one substring for both fields. Any other
        // name leaves devicePackage null, which makes accumulateMetrics skip every data point.
        if(deviceName != null && !deviceName.trim().equalsIgnoreCase("")){
            if(deviceName.equalsIgnoreCase("mi")){
                devicePackage = "xiaomi";
                alternatePackage = "xiaomi";
            }
            if(deviceName.equalsIgnoreCase("noise")){
                devicePackage = "noise";
                alternatePackage = "noise";
            }
            if(deviceName.equalsIgnoreCase("fitbit")){
                devicePackage = "fitbit";
                alternatePackage = "fittofit";
            }
        }
        startDateTime = arguments.get("startdatetime").toString();
        if (PageUtils.containsDatePlaceholder(startDateTime)){
            startDateTime = PageUtils.resolveValue(pageStore.getPageData(), startDateTime, null);
        }
        tableName = arguments.get("table").toString();
        if (PageUtils.containsDatePlaceholder(tableName)){
            tableName = PageUtils.resolveValue(pageStore.getPageData(), tableName, null);
        }
    }

    /**
     * Turns the startdatetime argument into a local date-time in the pattern yyyy-MM-dd HH:mm:ss,
     * returning null when it cannot be parsed.
     */
    private LocalDateTime parseDateTime(String dateTimeStr) {
        LocalDateTime localDateTime = null;
        try {
            // Remove single quotes if present
            if (dateTimeStr.contains("'")) {
                // All single quotes are removed, so a value wrapped in quotes parses the same as a
                // bare one.
                dateTimeStr = dateTimeStr.replaceAll("'", "");
            }

            // Drop fractional seconds if present
            if (dateTimeStr.contains(".")) {
                // Everything after the first dot is dropped, so a value with fractional seconds
                // such as .123 still fits the pattern, which has none.
                dateTimeStr = dateTimeStr.split("\\.")[0];
            }

            // Create a formatter and parse the date-time string
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            localDateTime = LocalDateTime.parse(dateTimeStr, formatter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return localDateTime;
    }

    /**
     * Handles one data set of an activity-summary bucket: for each data point it writes the
     * activity code and end time into the given record and issues a follow-up read over that
     * point's time span. Several data points in one set all write into the same record object, so
     * the last one's activity and date win.
     */
    private void dumpDataSet(DataSet dataSet, JsonObject record) {
        System.out.println("FitnessAndHealthActivity.dumpDataSet " + dataSet);
        for (DataPoint dp : dataSet.getDataPoints()) {
            for(Field field : dp.getDataType().getFields()) {
                com.beldevio.android.appexe.utils.LogUtil.debug("PACKAGE",dp.getDataSource().getAppPackageName());

                System.out.println("alex FitnessAndHealthActivity.dumpDataSet " +
                        "fieldname " + field.getName() +
                        " value " + dp.getValue(field)+"<<<"+dp.getStartTime(TimeUnit.SECONDS)+"<<end "+dp.getEndTime(TimeUnit.SECONDS));
                if(field.getName().equalsIgnoreCase("activity")){
                    // Code 108 is stored as 7 at this point, so both walking codes reach
                    // processRecords as 7.
                    if(dp.getValue(field).asInt() == 108){
                        record.put("activity", new StringValue("7"));
                    }else {
                        record.put("activity", new StringValue(dp.getValue(field).toString()));
                    }
                    // The activity's own end in milliseconds; finalizeRecord turns it into the
                    // stored date.
                    record.put("activitydate", new StringValue(String.valueOf(dp.getEndTime(TimeUnit.MILLISECONDS))));
                }
            }
            System.out.println("alex checking other data GoogleFitIntegration.dumpDataSet");
            // Called once per data point after its fields are read, so every point costs one
            // outstanding read even when it has no activity field.
            fetchOtherData(dp,record);
        }
    }

    /**
     * Adds the values of one per-second data set from the follow-up read into the record. Each
     * matching field's value is added to what the record already holds, so a record fed by many
     * one-second buckets ends with totals.
     */
    private void accumulateMetrics(DataSet dataSet, JsonObject record) {

        // Only data points coming from the selected device's source apps are accumulated.
        for(DataPoint point : dataSet.getDataPoints()) {
            if(devicePackage != null && point.getDataSource().getAppPackageName() != null && (point.getDataSource().getAppPackageName().contains(devicePackage) || point.getDataSource().getAppPackageName().contains(alternatePackage))){
                System.out.println("alexother GoogleFitIntegration.dumpDataSet " +
                        "packagename " + point.getDataSource().getAppPackageName());
            }
            for(Field field : point.getDataType().getFields()) {
                // A point counts only when its source package contains devicePackage or
                // alternatePackage; the null check on devicePackage comes first, so the empty
                // default of alternatePackage never matches on its own.
                if(devicePackage != null && point.getDataSource().getAppPackageName() != null && (point.getDataSource().getAppPackageName().contains(devicePackage) || point.getDataSource().getAppPackageName().contains(alternatePackage))){
                    System.out.println("alexother FitnessAndHealthActivity.dumpDataSet " +
                            "fieldname " + field.getName() +
                            " value " + point.getValue(field)+"<<<"+point.getStartTime(TimeUnit.SECONDS)+"<<end "+point.getEndTime(TimeUnit.SECONDS));
                    // An empty stored value is treated like a missing one, so the incoming value
                    // starts a new sum.
                    if(field.getName().equalsIgnoreCase("speed")) {
                        if (record.containsKey("speed") && !record.get("speed").toString().equalsIgnoreCase("")) {
                            float value = Float.parseFloat(record.get("speed").toString());
                            float temp = Float.parseFloat(point.getValue(field).toString());
                            temp = temp + value;
                            com.beldevio.android.appexe.utils.LogUtil.debug("SPEED-2", "" + temp);
                            record.put("speed", new StringValue(String.valueOf(temp)));
                        } else {
                            float temp = Float.parseFloat(point.getValue(field).toString());
                            com.beldevio.android.appexe.utils.LogUtil.debug("SPEED-1", "" + temp);
                            record.put("speed", new StringValue(String.valueOf(temp)));
                        }
                    }else if(field.getName().equalsIgnoreCase("steps")) {
                        // Steps sum across points: with 40 stored and a point of 25, stepswalked
                        // becomes 65. stepCount and lastEndTime keep only this latest point's
                        // values.
                        if (record.containsKey("stepswalked") && !record.get("stepswalked").toString().equalsIgnoreCase("")) {
                            int value = Integer.parseInt(record.get("stepswalked").toString());
                            int temp = Integer.parseInt(point.getValue(field).toString());
                            value = value + temp;
                            com.beldevio.android.appexe.utils.LogUtil.debug("STEPS-2", "" + value);
                            record.put("stepswalked", new StringValue(String.valueOf(value)));
                        } else {
                            int value = Integer.parseInt(point.getValue(field).toString());
                            com.beldevio.android.appexe.utils.LogUtil.debug("STEPS-1", "" + value);
                            record.put("stepswalked", new StringValue(String.valueOf(value)));
                        }
                        this.stepCount = Integer.parseInt(point.getValue(field).toString());
                        lastEndTime = point.getEndTime(TimeUnit.MILLISECONDS);
                    }else if(field.getName().equalsIgnoreCase("calories")) {
                        // calories are not recorded
                    }else if(field.getName().equalsIgnoreCase("distance")) {
                        // In this method distance and activityduration are written together, so
                        // whenever distance exists activityduration does too, which the parse
                        // below relies on.
                        if (record.containsKey("distance") && !record.get("distance").toString().equalsIgnoreCase("")) {
                            float value = Float.parseFloat(record.get("distance").toString());
                            float temp = Float.parseFloat(point.getValue(field).toString());
                            temp = temp + value;
                            com.beldevio.android.appexe.utils.LogUtil.debug("distance-2", temp + ", START: " + point.getStartTime(TimeUnit.SECONDS) + ", END: " + point.getEndTime(TimeUnit.SECONDS));
                            record.put("distance", new StringValue(String.valueOf(temp)));


                            // Duration is the span of the distance point in seconds; points of 0
                            // to 60 s and 60 to 120 s with 100 m and 150 m give distance 250.0 and
                            // activityduration 120.
                            long duration = point.getEndTime(TimeUnit.SECONDS) - point.getStartTime(TimeUnit.SECONDS);
                            long reduceDuration = duration + Long.parseLong(record.get("activityduration").toString());
                            record.put("activityduration", new StringValue(String.valueOf(reduceDuration)));

                        } else {
                            float temp = Float.parseFloat(point.getValue(field).toString());
                            com.beldevio.android.appexe.utils.LogUtil.debug("distance-1", temp + ", START: " + point.getStartTime(TimeUnit.SECONDS) + ", END: " + point.getEndTime(TimeUnit.SECONDS));
                            record.put("distance", new StringValue(String.valueOf(temp)));

                            long duration = point.getEndTime(TimeUnit.SECONDS) - point.getStartTime(TimeUnit.SECONDS);
                            record.put("activityduration", new StringValue(String.valueOf(duration)));
                        }
                    }
                    com.beldevio.android.appexe.utils.LogUtil.debug("FINAL record DATA", record.toString() + "<<<" + point.getStartTime(TimeUnit.SECONDS) + "<<end " + point.getEndTime(TimeUnit.SECONDS));
                    // Parses the activity code that dumpDataSet wrote before this read was issued.
                    activityType = Integer.parseInt(record.get("activity").toString());
                }
            }
        }
    }

    /**
     * Runs the "success" or "error" actions of the callbacks.
     */
    private void notifyResult(boolean success) {
        com.beldevio.android.appexe.Actions.ActionExecutor ae;
        if (success) {
            ActionList action = (ActionList) callbacks.get("success");
            ae = new com.beldevio.android.appexe.Actions.ActionExecutor(action);
        } else {
            ActionList action = (ActionList) callbacks.get("error");
            ae = new com.beldevio.android.appexe.Actions.ActionExecutor(action);
        }
        ae.execute();
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the device's default time zone; the
     * locale only sets the calendar's conventions.
     */
    private String formatTimestamp(long timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timestamp);

        // Format the date
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar).toString();
    }

    /**
     * Issues the per-data-point read whose answer goes to onOtherDataResponse or onReadFailure; it
     * returns at once, so the record is filled later in the callback.
     */
    private void fetchOtherData(DataPoint dp, JsonObject record) {
        System.out.println("alexother GoogleFitIntegration.getOtherData starttime "+dp.getStartTime(TimeUnit.SECONDS)+"endtime "+dp.getEndTime(TimeUnit.SECONDS));
        com.beldevio.android.appexe.utils.LogUtil.debug("ROBIN","getOtherData");
        long startTime = dp.getStartTime(TimeUnit.SECONDS);
        long endTime = dp.getEndTime(TimeUnit.SECONDS);

        // Aggregates four types over the data point's own span, split into one-second buckets, so
        // a 120-second point returns up to 120 buckets for accumulateMetrics to sum.
        DataReadRequest readRequest =
                new DataReadRequest.Builder()
                        .aggregate(DataType.TYPE_SPEED)
                        .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
                        .aggregate(DataType.TYPE_CALORIES_EXPENDED)
                        .aggregate(DataType.TYPE_DISTANCE_DELTA)
                        .setTimeRange(startTime, endTime, TimeUnit.SECONDS)
                        .bucketByTime(1, TimeUnit.SECONDS)
                        .build();

        GoogleSignInAccount googleAccount = GoogleSignIn.getAccountForExtension(AppExeMain.getInstance(), fitnessOptions);

        // Raised before the call is issued so that readBucket, comparing against its starting
        // value, sees that this bucket started a read; each listener lowers it once.
        pendingReads++;
        Fitness.getHistoryClient(AppExeMain.getInstance(), googleAccount)
                .readData(readRequest)
                .addOnSuccessListener(response -> onOtherDataResponse(record, response))
                .addOnFailureListener(e -> onReadFailure(e));
    }

    /**
     * Converts one merged record to its stored form and inserts it into the table: speed in km/h
     * from distance over duration, duration in minutes, date as formatted local time and activity
     * as a name. Speed is overwritten on both branches, so earlier speed values do not affect the
     * stored one.
     */
    private void finalizeRecord(JsonObject record,int count) {

        boolean speedSet = false;
        if (record.containsKey("activityduration") && !record.get("activityduration").toString().equalsIgnoreCase("")) {
            float duration = Float.parseFloat(record.get("activityduration").toString());
            if (record.containsKey("distance") && !record.get("distance").toString().equalsIgnoreCase("")) {
                float distance = Float.parseFloat(record.get("distance").toString());
                // Both values are still raw sums here: 250 m over 120 s gives about 2.083 m/s,
                // which becomes 7.5 km/h.
                float speedMps = distance / duration;
                float speedKmh = metersPerSecondToKmh(speedMps);
                record.put("speed", new StringValue(String.valueOf(speedKmh)));
                speedSet = true;
            }
        }

        if(!speedSet){
            // Without both a duration and a distance, speed is stored as "1".
            record.put("speed", new StringValue(String.valueOf(1)));
        }

        if (record.containsKey("activityduration") && !record.get("activityduration").toString().equalsIgnoreCase("")) {
            float duration = Float.parseFloat(record.get("activityduration").toString());
            // Seconds to minutes, so 120 becomes 2.0; this must come after the speed step, which
            // needs seconds.
            duration = duration / 60;

            record.put("activityduration", new StringValue(String.valueOf(duration)));
        }

        if (record.containsKey("activitydate") && !record.get("activitydate").toString().equalsIgnoreCase("")) {
            // Each record gets the end of its own activity as its date.
            record.put("activitydate", new StringValue(formatTimestamp(Long.parseLong(record.get("activitydate").toString()))));
        }

        if (record.containsKey("activity") && !record.get("activity").toString().equalsIgnoreCase("")) {
            String activity = record.get("activity").toString();
            // Codes map to display names, and a code outside this list is stored unchanged; only
            // 1, 7 and 8 reach here from processRecords.
            if(activity.equalsIgnoreCase("108")||activity.equalsIgnoreCase("7")) {
                record.put("activity", new StringValue("Walking"));
            }else if(activity.equalsIgnoreCase("1")) {
                record.put("activity", new StringValue("Cycling"));
            }else if(activity.equalsIgnoreCase("8")) {
                record.put("activity", new StringValue("Running"));
            }else if(activity.equalsIgnoreCase("85")) {
                record.put("activity", new StringValue("Table Tennis"));
            }else if(activity.equalsIgnoreCase("87")) {
                record.put("activity", new StringValue("Tennis"));
            }else if(activity.equalsIgnoreCase("58")) {
                record.put("activity", new StringValue("Running (treadmill)"));
            }else if(activity.equalsIgnoreCase("97")) {
                record.put("activity", new StringValue("Weightlifting"));
            }else if(activity.equalsIgnoreCase("32")) {
                record.put("activity", new StringValue("Golf"));
            }else if(activity.equalsIgnoreCase("82")||activity.equalsIgnoreCase("83")||activity.equalsIgnoreCase("84")) {
                record.put("activity", new StringValue("Swimming"));
            }
        }

        // A failed insert is printed and skipped, so the remaining records and the success actions
        // still run.
        try {
            DbManager.getInstance().insertRecord(tableName, record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each completed follow-up read appends its record. Once every bucket has been dispatched and
     * every read answered, the collected records are processed; otherwise the next bucket is read.
     */
    private void onOtherDataResponse(JsonObject record, DataReadResponse response) {

        com.beldevio.android.appexe.utils.LogUtil.debug("ROBIN","getOtherData-RESPONSE-COUNT");
        // The response holds one bucket per second of the data point's span, and all their data
        // sets add into the same record.
        for(Bucket bucket : response.getBuckets()) {
            for(DataSet ds : bucket.getDataSets()) {
                com.beldevio.android.appexe.utils.LogUtil.debug("ROBIN","getOtherData-RESPONSE-INSIDELOOP");
                accumulateMetrics(ds, record);
            }
        }
        // Records are compared by identity because several data points of one data set share one
        // record and each answer arrives separately; without this the record would be listed, and
        // later merged, more than once.
        if (records.stream().noneMatch(r -> r == record)) {
            records.add(record);
        }
        // Lowered only after the record is added, so the completion check below sees this answer
        // counted.
        pendingReads--;
        // Each answer tries the next bucket even while sibling reads are outstanding, so
        // dispatching goes on without waiting for the whole bucket to finish.
        if(bucketIndex < buckets.size()) {
            readBucket(bucketIndex);
        }
        // bucketIndex counts buckets already dispatched, not buckets answered, so processRecords
        // also waits until no follow-up read is outstanding.
        if(bucketIndex == buckets.size() && pendingReads == 0){
            com.beldevio.android.appexe.utils.LogUtil.debug("PROCESS-PROGRESS","COMPLETED");
            processRecords(records);
        }
    }

    /**
     * A failed follow-up read adds nothing, but it still lowers the count and advances, so one
     * failure does not stall the run; the record it would have fed may still be listed by a
     * sibling read.
     */
    private void onReadFailure(Exception e) {
        System.out.println("Failure"+e.getMessage());
        pendingReads--;
        if (bucketIndex < buckets.size()) {
            readBucket(bucketIndex);
        }
        if(bucketIndex == buckets.size() && pendingReads == 0){
            com.beldevio.android.appexe.utils.LogUtil.debug("PROCESS-PROGRESS","COMPLETED");
            processRecords(records);
        }
    }

    /**
     * Handles the top-level activity read by storing its buckets and starting to walk them with
     * readBucket.
     */
    private void onBucketsResponse(DataReadResponse response) {
        com.beldevio.android.appexe.utils.LogUtil.debug("TOP-Request", "Bucket-Size" + response.getBuckets().size());
        // Fresh lists and zeroed counters make a repeated read start from scratch instead of
        // mixing with an earlier run.
        records = new ArrayList<>();
        buckets = new ArrayList<>();
        bucketIndex = 0;
        pendingReads = 0;
        for (Bucket bucket : response.getBuckets()) {
            addBucket(bucket);
        }
        if (buckets.size() > 0)
            readBucket(bucketIndex);
        // When readBucket found no data point in any bucket, no read is outstanding and no
        // callback will call processRecords, so it runs here with the empty list, which still
        // shows the message and runs the success actions.
        if (buckets.size() > 0 && pendingReads == 0)
            processRecords(records);
    }

    /**
     * Prints a fixed message; the exception's details are not shown.
     */
    private static void logReadError(Exception e) {
        System.out.println("FitnessAndHealthActivity.readActivities");
    }

    /**
     * One m/s is 3.6 km/h, so 2.0 becomes 7.2.
     */
    private float metersPerSecondToKmh(float metersPerSecond) {
        double kilometersPerHour = metersPerSecond * (3.6);
        com.beldevio.android.appexe.utils.LogUtil.debug("SPEED-CONVERSION",""+kilometersPerHour);
        return (float) kilometersPerHour;
    }

    /**
     * Starts a run: one aggregate read of activity segments from the parsed start time up to now,
     * in one-second buckets, answered by onBucketsResponse.
     */
    private void readActivities() {

        LocalDateTime dateTime = parseDateTime(startDateTime);
        // An unparsable start time ends the run here with neither the success nor the error
        // actions.
        if (dateTime == null)
            return;

        // Both ends use the device's default zone, so the start string is read as local wall time.
        ZonedDateTime startTime = dateTime.atZone(ZoneId.systemDefault());
        ZonedDateTime endTime = LocalDateTime.now().atZone(ZoneId.systemDefault());

        DataReadRequest request = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT)
                .setTimeRange(startTime.toEpochSecond(), endTime.toEpochSecond(), TimeUnit.SECONDS)
                .bucketByTime(1, TimeUnit.SECONDS)
                .build();

        GoogleSignInAccount googleAccount = GoogleSignIn.getAccountForExtension(AppExeMain.getInstance(), fitnessOptions);

        Fitness.getHistoryClient(AppExeMain.getInstance(), googleAccount)
                .readData(request)
                .addOnSuccessListener(this::onBucketsResponse)
                .addOnFailureListener(e -> {
                    // Only this top-level failure runs the error actions; failed follow-up reads
                    // go to onReadFailure, and the run still ends with success.
                    logReadError(e);
                    notifyResult(false);
                });
    }

    /**
     * Same type of records will be added and merged here.
     * @param oldRecord
     * @param record
     * @return merged records
     */
    JsonObject mergeRecords(JsonObject oldRecord, JsonObject record){

        // Builds a new object rather than changing either input, so only the keys handled below
        // carry over and any other key is dropped.
        JsonObject newRecord = new JsonObject();

        // Activity and activitydate are copied only when both records have them; activitydate is
        // still raw milliseconds here because finalizeRecord runs after all merging.
        if(oldRecord.containsKey("activity") && record.containsKey("activity")){
            newRecord.put("activity", oldRecord.get("activity"));
        }

        if(oldRecord.containsKey("activitydate") && record.containsKey("activitydate")){
            // The merged row takes the later end of the two.
            newRecord.put("activitydate", new StringValue(String.valueOf(Math.max(Long.parseLong(oldRecord.get("activitydate").toString()), Long.parseLong(record.get("activitydate").toString())))));
        }

        // Steps present in both are added and cut to an int, so 300 and 200 give 500. When only
        // one side has them, the value is kept as a float string such as 300.0, which later merges
        // still parse.
        if(oldRecord.containsKey("stepswalked") && record.containsKey("stepswalked")){
            float m_stepswalked = Float.parseFloat(oldRecord.get("stepswalked").toString());
            float n_stepswalked = Float.parseFloat(record.get("stepswalked").toString());
            m_stepswalked = m_stepswalked + n_stepswalked;
            newRecord.put("stepswalked", new StringValue(String.valueOf((int)m_stepswalked)));
        }else {
            if(oldRecord.containsKey("stepswalked")) {
                float m_stepswalked = Float.parseFloat(oldRecord.get("stepswalked").toString());
                newRecord.put("stepswalked", new StringValue(String.valueOf(m_stepswalked)));
            }else if(record.containsKey("stepswalked")) {
                float n_stepswalked = Float.parseFloat(record.get("stepswalked").toString());
                newRecord.put("stepswalked", new StringValue(String.valueOf(n_stepswalked)));
            }
        }

        // Distance follows the same rule but stays a float in every case, so 100.0 and 150.0 give
        // 250.0.
        if(oldRecord.containsKey("distance") && record.containsKey("distance")){
            float m_distance = Float.parseFloat(oldRecord.get("distance").toString());
            float n_distance = Float.parseFloat(record.get("distance").toString());
            m_distance = m_distance + n_distance;
            newRecord.put("distance", new StringValue(String.valueOf(m_distance)));
        }else {
            if(oldRecord.containsKey("distance")) {
                float m_distance = Float.parseFloat(oldRecord.get("distance").toString());
                newRecord.put("distance", new StringValue(String.valueOf(m_distance)));
            }else if(record.containsKey("distance")) {
                float n_distance = Float.parseFloat(record.get("distance").toString());
                newRecord.put("distance", new StringValue(String.valueOf(n_distance)));
            }
        }

        // Duration is the sum of the durations the records have; one that lacks it adds nothing.
        // Without it on either, finalizeRecord falls back to speed "1".
        if(oldRecord.containsKey("activityduration") || record.containsKey("activityduration")){
            // For example, 120 and a missing value give 120.0, while 120 and 60 give 180.0.
            float m_activityduration = oldRecord.containsKey("activityduration") ? Float.parseFloat(oldRecord.get("activityduration").toString()) : 0f;
            float n_activityduration = record.containsKey("activityduration") ? Float.parseFloat(record.get("activityduration").toString()) : 0f;
            m_activityduration = m_activityduration + n_activityduration;
            newRecord.put("activityduration", new StringValue(String.valueOf(m_activityduration)));
        }

        // Speeds are added like totals; finalizeRecord later replaces speed.
        if(oldRecord.containsKey("speed") && record.containsKey("speed")){
            float m_speed = Float.parseFloat(oldRecord.get("speed").toString());
            float n_speed = Float.parseFloat(record.get("speed").toString());
            m_speed = m_speed + n_speed;
            newRecord.put("speed", new StringValue(String.valueOf(m_speed)));
        }else if(oldRecord.containsKey("speed")) {
            float m_speed = Float.parseFloat(oldRecord.get("speed").toString());
            newRecord.put("speed", new StringValue(String.valueOf(m_speed)));
        }else if(record.containsKey("speed")) {
            float n_speed = Float.parseFloat(record.get("speed").toString());
            newRecord.put("speed", new StringValue(String.valueOf(n_speed)));
        }

        return newRecord;
    }

    /**
     * Merges the collected records per activity, stores them and runs the success actions.
     */
    void processRecords(List<JsonObject> records){

        // Activity codes 108, 7 and 4 are all stored as walking (7).
        Map<String, JsonObject> dataMap = new HashMap<>();
        // Filled alongside dataMap and keyed the same way, so each finalizeRecord call finds an
        // entry.
        Map<String, Integer> countMap = new HashMap<>();

        // A null or empty list skips straight to the message and the success actions, with nothing
        // stored.
        if(records != null && records.size() > 0){

            for(JsonObject record : records){

                com.beldevio.android.appexe.utils.LogUtil.debug("RECORDS", record.toString());

                // A record without an activity key is dropped without being stored.
                if (record.containsKey("activity")) {
                    String activityCode = record.get("activity").toString();

                    // Only running and cycling are kept besides walking
                    if (!activityCode.equalsIgnoreCase("108") && !activityCode.equalsIgnoreCase("7") && !activityCode.equalsIgnoreCase("4")) {
                        // Running and cycling records are kept only when they carry distance,
                        // which only a matching device point supplies; any other code outside the
                        // walking set, such as tennis or swimming, is dropped.
                        if (activityCode.equalsIgnoreCase("8")) {
                            // steps are not kept for running
                            if (record.containsKey("stepswalked")) {
                                record.remove("stepswalked");
                            }
                            if (!record.containsKey("distance")) {
                                continue;
                            }
                        }else if (activityCode.equalsIgnoreCase("1")) {
                            // steps are not kept for cycling
                            if (record.containsKey("stepswalked")) {
                                record.remove("stepswalked");
                            }
                            if (!record.containsKey("distance")) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }else {

                        //Get walking steps, distance
                        if((record.containsKey("stepswalked") && Integer.parseInt(record.get("stepswalked").toString()) > 0 || (record.containsKey("distance") && Double.parseDouble(record.get("distance").toString()) > 0))) {
                            // Rewriting to 7 makes codes 4, 7 and 108 share one map key, so they
                            // merge into one row.
                            record.put("activity", new StringValue("7"));
                            activityCode = "7";
                        }else {
                            continue;
                        }
                    }

                    //Add the record to existing record map
                    if (dataMap.containsKey(activityCode)) {
                        record = mergeRecords(dataMap.get(activityCode), record);
                    }
                    dataMap.put(activityCode, record);

                    //Taking the count of records for each code; only walking records are incremented
                    if (countMap.containsKey(activityCode)) {
                        int value = countMap.get(activityCode);
                        if (activityCode.equals("7")) {
                            value = value + 1;
                        }
                        countMap.put(activityCode, value);
                    }else {
                        countMap.put(activityCode, 1);
                    }
                }
            }
        }

        // Only merged records are finalized and inserted, one per kept code, so at most three rows
        // are written per run.
        for (Map.Entry<String, JsonObject> entry : dataMap.entrySet()) {
            JsonObject newRecord = entry.getValue();
            com.beldevio.android.appexe.utils.LogUtil.debug("ROBIN-Record", newRecord.toString());
            // The record's activity is still the code at this point, so it matches the countMap
            // key.
            finalizeRecord(newRecord, countMap.get(newRecord.get("activity").toString()));
        }

        // The message and the success actions come after all inserts, and they run even when no
        // rows were stored.
        Toast.makeText(AppExeMain.getInstance(),R.string.sync_suggession_message,Toast.LENGTH_LONG).show();
        notifyResult(true);
    }


    public void connect(){

        // The data types whose access is requested; the reads in this class use the
        // activity-segment, speed, step, calorie and distance types among them.
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_CALORIES_EXPENDED)
                .addDataType(DataType.TYPE_SPEED)
                .addDataType(DataType.AGGREGATE_SPEED_SUMMARY)
                .addDataType(DataType.TYPE_HEART_RATE_BPM)
                .addDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                .addDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                .addDataType(DataType.TYPE_DISTANCE_DELTA)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .addDataType(DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .build();

        // The account for these options, used in onConnected to check permissions; the read
        // methods fetch it again from the same options.
        account = GoogleSignIn.getAccountForExtension(AppExeMain.getInstance(), fitnessOptions);

        // The client reports through this object's onConnected and onConnectionFailed, so the flow
        // continues only from those callbacks.
        googleApiClient = new GoogleApiClient.Builder(AppExeMain.getInstance())
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.RECORDING_API)
                .addApi(Fitness.SENSORS_API)
                .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                .addScope(Fitness.SCOPE_LOCATION_READ_WRITE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        ;
        googleApiClient.connect();
    }


    @Override
    public void onConnected(Bundle bundle) {
        System.out.println("GoogleFitIntegration.onConnected");
        // Permission is requested with request code 11112 when missing; readActivities is called
        // in the same call either way, without waiting for the answer.
        if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            System.out.println("GoogleFitIntegration.onConnected");
            GoogleSignIn.requestPermissions(
                    AppExeMain.getInstance(), 11112,
                    account, fitnessOptions
            );

        }
        readActivities();
    }

    @Override
    public void onConnectionSuspended(int i) {
        System.out.println("GoogleFitIntegration.onConnectionSuspended");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        System.out.println("GoogleFitIntegration.onConnectionFailed");
        try {
            // Asks the user to resolve the failure with request code 466; nothing here retries the
            // connection.
            connectionResult.startResolutionForResult(AppExeMain.getInstance(), 466);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without any check, so bucket order is the response order, which readBucket follows.
     */
    void addBucket(Bucket bucket) {
        buckets.add(bucket);
    }

    /**
     * Walks buckets from index until one of them issues at least one follow-up read or the list
     * ends. For buckets with no points, no points and one point, starting at 0, it reads all
     * three, raises pendingReads by one and leaves bucketIndex at 3. The index must be below
     * buckets.size().
     */
    void readBucket(int index) {
        int pendingBefore = pendingReads;
        // A bucket without data points gets no response, so the next bucket is read right away.
        do {
            for(DataSet ds : buckets.get(index).getDataSets()) {
                dumpDataSet(ds, new JsonObject());
            }
            // bucketIndex moves past the bucket that started reads too, so callers pass
            // bucketIndex to continue after it.
            bucketIndex++;
            index++;
        } while (pendingReads == pendingBefore && index < buckets.size());
    }
}
