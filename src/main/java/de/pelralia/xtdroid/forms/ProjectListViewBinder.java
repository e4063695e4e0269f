/*
 * Binds each row of the project list cursor to its views, taking over SimpleCursorAdapter's
 * default binding. On each call it reads the fixed cursor columns it needs (booked and estimated
 * minutes, state, account mode, account flag). It then switches on the view id to set text,
 * colour, visibility and a translucent status background. The form's clientNr and parentProjectNr
 * filters decide whether client aliases and client names appear. Every branch returns true, so the
 * adapter never binds a view itself.
 */
package de.pelralia.xtdroid.forms;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

class ProjectListViewBinder implements SimpleCursorAdapter.ViewBinder{
    /**
     * Owning list form; it supplies the filter fields, resources and strings.
     */
    final FormProjectList projectList;

    ProjectListViewBinder(FormProjectList form) {
        projectList = form;
    }

    @Override
    public boolean setViewValue(
            View view,
            final Cursor cursor,
            int columnIndex
    ) {
        // Column positions are fixed by the list query: 9 is booked minutes, 10 is estimated
        // minutes, 8 is state, 14 is account mode and 15 is the account flag. These are read on
        // every call, even for views that don't use them.
        long minutesNeeded = cursor.getLong( 9 );
        long minutesEstimated = cursor.getLong( 10 );
        int state = cursor.getInt( 8 );
        // Column 14 is used as an ordinal into XTAccountMode; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        XTFuncs.XTAccountMode accountmode = XTFuncs.XTAccountMode.values()[cursor.getInt( 14 )];
        XTFuncs.XTProjectState projectstate =
                XTFuncs.XTProjectState.fromInteger(
                        state
                );
        // Only the value 1 counts as on; any other integer counts as off.
        boolean accountOn = (cursor.getInt( 15 ) == 1);

        switch( view.getId() ) {
            case R.id.projectname_entry:
                int color;
                String projectnumber = cursor.getString( 1 );
                String projectname = cursor.getString( 3 );
                String clientalias_left = "";
                String clientalias_right = "";
                //show client aliases only if no client filter is set
                if( projectList.clientNr.equals("") ) {
                    clientalias_left = cursor.getString(4);
                    clientalias_right = cursor.getString(5);
                }
                TextView v = (TextView) view;
                v.setText(
                        Html.fromHtml(
                                XTFuncs.XTBuildProjectnameForListHTML(
                                        "",
                                        clientalias_left,
                                        projectnumber,
                                        projectname,
                                        0,
                                        clientalias_right
                                )
                        )
                );
                // Projects whose account mode is No are drawn in light gray, all others in black.
                if( accountmode == XTFuncs.XTAccountMode.No )
                    color = projectList.getResources().getColor( R.color.lightgray );
                else
                    color = projectList.getResources().getColor( R.color.black );
                v.setTextColor( color );
                return true;
            case R.id.clientname_entry:
                // The name is built only when both filters are empty; otherwise it stays empty.
                String clientname = "";
                //show client name only if neither project nor client filter is set
                if( projectList.parentProjectNr.equals("") ) {
                    if ( projectList.clientNr.equals("") ) {
                        clientname = XTFuncs.XTBuildClientname(
                                cursor.getString(2),
                                cursor.getInt(15));
                    }
                }
                v = (TextView) view;
                v.setText(
                        (!projectList.clientNr.equals("") || !projectList.parentProjectNr.equals(""))
                                ? ""
                                : clientname
                );
                // Hidden when the name is empty or either filter is set, so the row collapses
                // instead of leaving a blank line.
                view.setVisibility( (clientname.equals("")||
                        !projectList.clientNr.equals("") ||
                        !projectList.parentProjectNr.equals(""))
                        ? View.GONE : View.VISIBLE );
                return true;
            case R.id.projectstate_entry:
                v = (TextView) view;
                v.setText( projectstate.getName( view.getContext() ) );
                // States map to colours as follows: Paused is blue, Active and Released are green,
                // Finished and Invoiced are yellow, Canceled is red, Inactive is gray, and any
                // other state is blue. The drawable is therefore never null here.
                Drawable drawable = null;
                if( projectstate == XTFuncs.XTProjectState.Paused)
                    drawable = projectList.getResources().
                            getDrawable( R.drawable.shape_priority_blue);
                else if( projectstate == XTFuncs.XTProjectState.Active ||
                        projectstate == XTFuncs.XTProjectState.Released)
                    drawable = projectList.getResources().getDrawable(
                            R.drawable.shape_priority_green);
                else if( projectstate == XTFuncs.XTProjectState.Finished ||
                        projectstate == XTFuncs.XTProjectState.Invoiced)
                    drawable = projectList.getResources().getDrawable(
                            R.drawable.shape_priority_yellow);
                else if( projectstate == XTFuncs.XTProjectState.Canceled)
                    drawable = projectList.getResources().getDrawable(
                            R.drawable.shape_priority_red);
                else if( projectstate == XTFuncs.XTProjectState.Inactive)
                    drawable = projectList.getResources().getDrawable(
                            R.drawable.shape_priority_gray);
                else
                    drawable = projectList.getResources().getDrawable(
                            R.drawable.shape_priority_blue);
                view.setVisibility( drawable != null? View.VISIBLE:View.GONE );
                if( drawable != null ) {
                    // mutate() gives this view its own drawable state, so setAlpha(70) (about 27%
                    // of 255) does not fade other views that use the same resource.
                    drawable.mutate();
                    drawable.setAlpha( 70 );
                    view.setBackgroundDrawable( drawable );
                }
                return true;
            case R.id.startdate_entry:
                // Column 12 holds the start time in epoch milliseconds. Zero or less means no
                // date, and dates are shown only for states whose value is at most Paused's.
                Calendar start_date = new GregorianCalendar();
                start_date.setTimeInMillis( cursor.getLong( 12 ) );
                if( start_date.getTimeInMillis() > 0 &&
                        state <= XTFuncs.XTProjectState.Paused.getValue()) {
                    // Gives whole days until the date, truncated toward zero: 36 hours ahead gives
                    // 1, 20 hours ahead gives 0, and 30 hours past gives -1.
                    long days = (
                            start_date.getTimeInMillis() -
                                    Calendar.getInstance().getTimeInMillis()
                    ) / (1000 * 60 * 60 * 24);
                    v = (TextView) view;
                    v.setText(
                            String.format(
                                    Locale.getDefault(),
                                    projectList.getString(R.string.txtDaysDue),
                                    days
                            )
                    );

                    // Start-date colours: more than 3 days is gray and exactly 1 is yellow. When
                    // the date is due or past, it is green if time has been booked and red if none
                    // has. For 2 or 3 days no drawable is chosen, so the view is hidden despite
                    // its text.
                    if( days > 3 )
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_gray
                        );
                    else if( days == 1 )
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_yellow
                        );
                    else if( days <= 0 && minutesNeeded > 0) {
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_green
                        );
                    } else
                    if( days <= 0 && minutesNeeded == 0 )
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_red
                        );
                    else
                        drawable = null;
                    view.setVisibility( drawable != null? View.VISIBLE:View.GONE );
                    if( drawable != null ) {
                        drawable.mutate();
                        drawable.setAlpha( 70 );
                        view.setBackgroundDrawable( drawable );
                    }
                    return true;
                } else {
                    view.setVisibility( View.GONE );
                    return true;
                }
            case R.id.enddate_entry:
                Calendar end_date = new GregorianCalendar();
                // Uses the same day arithmetic on the end date in column 13, but the colours run
                // the other way round. More than 3 days is green, 2 or 3 is yellow, and 1 or less
                // is red, so the view is always shown.
                end_date.setTimeInMillis( cursor.getLong( 13 ) );
                if( end_date.getTimeInMillis() > 0 &&
                        state <= XTFuncs.XTProjectState.Paused.getValue()) {
                    long days = (
                            end_date.getTimeInMillis() -
                                    Calendar.getInstance().getTimeInMillis()
                    ) / (1000 * 60 * 60 * 24);
                    v = (TextView) view;
                    v.setText(
                            String.format(
                                    Locale.getDefault(),
                                    projectList.getString(R.string.txtDaysDue),
                                    days
                            )
                    );

                    if( days > 3 )
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_green
                        );
                    else if( days > 1 )
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_yellow
                        );
                    else
                        drawable = projectList.getResources().getDrawable(
                                R.drawable.shape_priority_red
                        );
                    view.setVisibility( drawable != null? View.VISIBLE:View.GONE );
                    if( drawable != null ) {
                        drawable.mutate();
                        drawable.setAlpha( 70 );
                        view.setBackgroundDrawable( drawable );
                    }
                    return true;
                } else {
                    view.setVisibility( View.GONE );
                    return true;
                }
            case R.id.btnStart_entry:
                // The start button appears only for projects with the account flag set that are
                // Active or lie between UserDef1 and UserDef5 in enum order. The user must also
                // hold the times-view right.
                view.setVisibility(
                        (accountOn && (projectstate == XTFuncs.XTProjectState.Active ||
                                (projectstate.compareTo(XTFuncs.XTProjectState.UserDef1) >= 0 &&
                                        projectstate.compareTo(XTFuncs.XTProjectState.UserDef5) <= 0))) &&
                                XTFuncs.XTCheckUserright( XTFuncs.rightTimesView)?
                                View.VISIBLE:View.GONE
                );
                ImageView btnImage = (ImageView)view;
                btnImage.setImageResource( R.drawable.ic_play_list );
                // Tints the play icon black at 54% opacity (alpha 0x8a of 0xff). Material-capable
                // devices use the native tint list; otherwise the drawable is wrapped with
                // DrawableCompat so the tint still applies.
                if (MyApplication.supportsMaterialApi)
                    ((ImageView)view).setImageTintList(
                            ColorStateList.valueOf(
                                    Color.parseColor("#8a000000")
                            )
                    );
                else {
                    Drawable mDrawable = ((ImageView)view).getDrawable();
                    if (mDrawable != null) {
                        mDrawable = DrawableCompat.wrap(mDrawable);
                        DrawableCompat.setTintList(
                                mDrawable,
                                ColorStateList.valueOf(
                                        Color.parseColor(
                                                "#8a000000"
                                        )
                                )
                        );
                        ((ImageView) view).setImageDrawable(mDrawable);
                    }
                }
                return true;
            case R.id.minutesneeded_entry:
                v = (TextView) view;
                v.setText(
                        XTFuncs.XTMinutesToTimeStringTextual( view.getContext(),
                                minutesNeeded,
                                true
                        )
                );
                // Hidden when the booked minutes are zero or negative.
                view.setVisibility( minutesNeeded > 0? View.VISIBLE:View.GONE );
                return true;
            case R.id.minutesestimated_entry:
                v = (TextView) view;
                v.setText(
                        "("+
                                XTFuncs.XTMinutesToTimeStringTextual( view.getContext(),
                                        minutesEstimated,
                                        true
                                )+
                                ")"
                );
                // The estimate is shown in parentheses only if it is set and the user holds the
                // project-view right. It turns red once booked time exceeds it, for example 130
                // booked against 120 estimated.
                view.setVisibility(
                        minutesEstimated > 0 &&
                                XTFuncs.XTCheckUserright( XTFuncs.rightProjectView)?
                                View.VISIBLE:View.GONE
                );
                if( minutesEstimated > 0 && minutesNeeded > minutesEstimated )
                    color = projectList.getResources().getColor( R.color.red );
                else
                    color = projectList.getResources().getColor( R.color.darkgray );
                v.setTextColor( color );
                return true;
            case R.id.progress_entry:
                // Column 11 is a percentage; 0 or less hides the view, otherwise 45, for example,
                // shows as 45%.
                int progress = cursor.getInt( 11 );
                view.setVisibility( progress > 0?View.VISIBLE:View.GONE );
                v = (TextView) view;
                v.setText( String.format(Locale.getDefault(), "%d%%", progress) );
                return true;
            // Unhandled view ids are still claimed, so the adapter leaves them unbound.
            default:
                return true;
        }
    }

}
