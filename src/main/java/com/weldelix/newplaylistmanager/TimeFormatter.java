/*
 * Converts between timestamps and display text. formatDate and parseDate go between epoch values
 * and day/month/year text, and formatDuration turns a length in milliseconds into clock-style
 * text. The methods share no state and can be called in any order.
 */
package com.weldelix.newplaylistmanager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormatter {

    private static String logTag = "Formatting";

    public String formatDate(long timestamp){

        // Output is day/month/year with two-digit day and month, in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String timestampText = null;
        try{
            timestampText = Long.toString(timestamp);
        } catch (Exception e){
            e.printStackTrace();
        }
        long milliseconds =  0;
        // A value with exactly 10 digits is taken as seconds since the epoch and scaled to
        // milliseconds; any other value is used as milliseconds. For example, 1500000000 has 10
        // digits and becomes 1500000000000, while a 13-digit value passes through unchanged.
        if(timestampText != null && timestampText.length() == 10){
            milliseconds = timestamp * 1000;
        } else {
            milliseconds = timestamp;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        String currentDate = formatter.format(calendar.getTime());

        return currentDate;
    }

    public long parseDate(String date){
        long seconds;
        // Expects three whitespace-separated numbers in the order day, month, year. Fewer tokens
        // throw ArrayIndexOutOfBoundsException, and a non-numeric day or year throws
        // NumberFormatException.
        String[] tokens = date.split("\\s+");
        int day = Integer.parseInt(tokens[0]);
        int year = Integer.parseInt(tokens[2]);
        int month = 0;
        String token = tokens[1];
        // Maps the 1-based month token to Calendar's 0-based month, so "3" becomes 2. A token
        // outside 1 to 12 leaves month at 0, the first month.
        if(token.equals("1")){
            token = "0";
            month = Integer.parseInt(token);
        } else if(token.equals("2")) {
            token = "1";
            month = Integer.parseInt(token);
        } else if(token.equals("3")) {
            token = "2";
            month = Integer.parseInt(token);
        } else if(token.equals("4")) {
            token = "3";
            month = Integer.parseInt(token);
        } else if(token.equals("5")) {
            token = "4";
            month = Integer.parseInt(token);
        } else if(token.equals("6")) {
            token = "5";
            month = Integer.parseInt(token);
        } else if(token.equals("7")) {
            token = "6";
            month = Integer.parseInt(token);
        } else if(token.equals("8")) {
            token = "7";
            month = Integer.parseInt(token);
        } else if(token.equals("9")) {
            token = "8";
            month = Integer.parseInt(token);
        } else if(token.equals("10")) {
            token = "9";
            month = Integer.parseInt(token);
        } else if(token.equals("11")) {
            token = "10";
            month = Integer.parseInt(token);
        } else if(token.equals("12")) {
            token = "11";
            month = Integer.parseInt(token);
        }

        Calendar cal = Calendar.getInstance();
        // The start of the chosen day. The result is returned in seconds, not milliseconds.
        cal.set(year, month, day, 0, 0, 0);

        // Calendar.set keeps the milliseconds of the current time, and the integer division by
        // 1000 drops them.
        seconds = cal.getTimeInMillis() / 1000;

        return seconds;
    }

    /**
     * 3723000 ms gives "1:02:03" and 5000 ms gives "00:05". Seconds are always padded to two
     * digits; minutes are padded when there are hours or when they are zero.
     */
    public String formatDuration(long millis){
        String result = null;
        long hours;
        long minutes;
        long secondsonly;
        try {
            hours = millis / 3600000;
            // Whole minutes left after removing full hours. For example, 65000 ms gives 0 hours, 1
            // minute and 5 seconds.
            minutes = (millis - (hours *3600000)) / 60000;

            String minutestring = String.valueOf(minutes);

            if(minutestring.equals("0")){
                minutestring = "00";
            }
            secondsonly = (millis - (hours * 3600000) - (minutes * 60000)) / 1000;

            String secondstring = String.valueOf(secondsonly);
            String cutstring;
            if(secondstring.length() < 2){

                cutstring = "0" + secondstring;
            } else {
                // Seconds are below 60 at this point, so the cut keeps the whole string.
                cutstring = secondstring.substring(0, 2);
            }
            if(hours > 0){
                if(minutestring.length() < 2){
                    minutestring = "0" + minutestring;
                }
                result = hours + ":" + minutestring + ":" + cutstring;
            } else{
                // Without hours, a nonzero minute count is not padded, so 65000 ms gives "1:05".
                result = minutestring + ":" + cutstring;
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }
}
