/*
 * Builds each row of a lap-time list for an Android list view. getView takes the lap item at a
 * position and compares it with the item below it to work out the lap interval. It then fills a
 * date line and a time line and sets an alternating background. The interval and the UseLaps flag
 * are written back into the shared lap items, so a row's text depends on its neighbour having the
 * expected RunID and lapNumber. secondsToString formats every time shown and switches to minutes
 * at 60 seconds.
 */
package net.altador.rangemastertimerv2;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class lapListAdapter extends ArrayAdapter {
    private final Activity context;
    /**
     * The same list is handed to the ArrayAdapter base class, and getView writes computed
     * intervals and UseLaps back into these items.
     */
    ArrayList<lapItem> mlapItems;

    public lapListAdapter(Activity context,
                          ArrayList<lapItem> inItem) {
        super(context, R.layout.lapview_row, inItem);
        this.context = context;
        mlapItems = inItem;


    }

    @Override
    public View getView(int position, View view, ViewGroup parent) 
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view argument is never reused, so
        // no text from an earlier position carries over.
        View rowView= inflater.inflate(R.layout.lapview_row, null,true);

        Boolean bIsLaps = true;
        try{
            long lap_no = 0;
            TextView DateText =
                    rowView.findViewById(R.id.lapDatetextView); 
            TextView TimeText =
                    rowView.findViewById(R.id.lapTimetextView);
            // A null list or a position past the end gets an empty row instead of an exception.
            if (mlapItems == null || mlapItems.size() <= position) {
                DateText.setText("");
                TimeText.setText("");
                rowView.setMinimumHeight(20);
                return rowView;
            }

            bIsLaps = mlapItems.get(position).UseLaps;
            String interval_str = null;
            String DateBuf = null;
            String DateBufTmp = null;

            // Cur time
            lapItem Cur_lapitem = mlapItems.get(position);
            if (Cur_lapitem != null) {
                lap_no = Cur_lapitem.lapNumber;
                // The item at position + 1 is the earlier lap this one is compared against; the
                // bottom row has none and keeps whatever lapInterval it already holds.
                if (mlapItems.size() > position + 1) {
                    lapItem nextItem = mlapItems.get(position + 1);
                    if ((nextItem != null) && (Cur_lapitem.RunID == nextItem.RunID)) {
                        // we only create laps for the last lap or the same shooter as the next line in the list
                        if ((Cur_lapitem.lapNumber == nextItem.lapNumber + 1) || Cur_lapitem.lastLap) {
                            // Example: AccTime 12.4 here and 8.1 on the next row gives an interval
                            // of 4.3 seconds.
                            Cur_lapitem.lapInterval = Cur_lapitem.AccTime - nextItem.AccTime;
                            Cur_lapitem.UseLaps = true;
                        }
                    } else if ((nextItem != null) && (Cur_lapitem.RunID == nextItem.RunID + 1)) {
                        // this is the first lap and the next one in the list is the previous shooter
                        if (nextItem.lastLap == false)
                            Cur_lapitem.lapInterval = Cur_lapitem.AccTime - nextItem.AccTime;
                        else if (Cur_lapitem.lastLap)
                            // we'll use the accumulated time as the interval too, which is the time since the beginning of the run
                            Cur_lapitem.lapInterval = Cur_lapitem.AccTime;
                    }
                }

                lap_no = Cur_lapitem.lapNumber;
                // This is read after the block above because that block may just have set UseLaps
                // to true.
                bIsLaps = Cur_lapitem.UseLaps;
                // Penalty seconds are added to the displayed accumulated time only when penalties
                // plus faults are positive, while DateBufTmp keeps the raw time.
                Boolean showPenalties = (Cur_lapitem.penaltySeconds + Cur_lapitem.faults) > 0.0;
                interval_str = secondsToString(Cur_lapitem.lapInterval, Cur_lapitem.isRM_2d);
                String AccTime_str = secondsToString((showPenalties) ? Cur_lapitem.AccTime + Cur_lapitem.penaltySeconds : Cur_lapitem.AccTime, Cur_lapitem.isRM_2d);

                DateBufTmp = "t=" + secondsToString(Cur_lapitem.AccTime, Cur_lapitem.isRM_2d);

                // The run ID comes first, then the participant ID when it is positive, each padded
                // to three characters, then the interval in brackets for lap runs.
                DateBuf = String.format(" %3d", Cur_lapitem.RunID);
                // add the competitor ID
                if (Cur_lapitem.participantID > 0) DateBuf = DateBuf + String.format(" %3d", Cur_lapitem.participantID);
                if (Cur_lapitem.UseLaps) {
                    DateBuf = DateBuf + " (" + interval_str + ")";
                }
                Boolean bPrintPenalties = Cur_lapitem.UsePenalties;
                try {
                    // With penalties on, the raw t= time and the penalty and fault values are
                    // appended only when their sum is nonzero; with penalties off, the raw time
                    // appears only on the last lap.
                    if (bPrintPenalties) {
                        if ((Cur_lapitem.penaltySeconds + Cur_lapitem.faults) != 0) {
                            DateBuf += (" " + DateBufTmp);
                            if (Cur_lapitem.penaltySeconds > 0.0)
                                DateBuf += String.format(" Pen=%2.1f", Cur_lapitem.penaltySeconds);
                            if (Cur_lapitem.faults > 0)
                                DateBuf += String.format(" Faults=%2d", Cur_lapitem.faults);
                        }
                    } else {
                        if (Cur_lapitem.lastLap) {
                            DateBuf = DateBuf.concat(" " + DateBufTmp);
                        }
                    }
                    DateText.setText(DateBuf);
                    DateText.setTextSize(12);
                } catch (Exception e) {
                    // A formatting failure hands back the row as filled so far rather than
                    // breaking the list.
                    return rowView;
                }

                String finalStrBuf = null;
                try {
                    // The label is Final for the last lap, then SplitN for lap runs, and otherwise
                    // just a space before the time.
                    if (Cur_lapitem.lastLap) finalStrBuf = " Final=";
                    else if (bIsLaps) {
                        finalStrBuf = String.format(" Split%2d=", lap_no);
                    } else
                        finalStrBuf = " ";
                    finalStrBuf += AccTime_str;
                    TimeText.setText(finalStrBuf);
                } catch (Exception e) {
                    return rowView;
                }
            } else {
                return rowView;
            }

            LinearLayout rowLayout = null;
            try {
                rowLayout = rowView.findViewById(R.id.lapListRowID);
                // every 2nd row tint it a different color.
                // select the List inbetween color when we need to
                if (mlapItems.get(position).firstAfterReset) {
                    if ((position & 0x01) == 0)
                        rowLayout.setBackgroundColor(Color.parseColor("#ffffffdf"));
                    else
                        rowLayout.setBackgroundColor(Color.parseColor("#ffffffff"));
                } else {
                    if ((position & 0x01) == 0)
                        rowLayout.setBackgroundColor(Color.parseColor("#ffCCFF99"));
                    else
                        rowLayout.setBackgroundColor(Color.parseColor("#ffe0e0a4"));
                }
            } catch (Exception e) {
                return rowView;

            }

        }catch (Exception e) {
            return rowView;
        }

        try {
            rowView.setMinimumHeight(20);
            return rowView;

        } catch (Exception e) {
            return rowView;

        }

    }
    String secondsToString(double seconds, boolean bIsRM_2d){
        String rval ="";
        if (seconds < 60) {
            // Under a minute, the two-decimal pattern ends in a space so it keeps the width of the
            // three-decimal form; for example 5.2 gives "5.20 " or "5.200".
            DecimalFormat t_format = (bIsRM_2d) ? new DecimalFormat( "##0.00 ") : new DecimalFormat( "##0.000");
            rval = t_format.format(seconds);
            return rval;
        }
        DecimalFormat t_format = (bIsRM_2d) ? new DecimalFormat( "00.00 ") : new DecimalFormat( "00.000");
        DecimalFormat min_format = new DecimalFormat( "0:");
        // The cast applies to seconds before the division, so 75.5 gives Mins = 75/60 = 1 and Secs
        // = 15.5, printed as 1:15.500, or 1:15.50 with two decimals.
        int Mins = (int)seconds/60;
        double Secs =  (seconds - Mins*60);
        rval = min_format.format(Mins)+t_format.format(Secs);
        return rval;
    }
}
