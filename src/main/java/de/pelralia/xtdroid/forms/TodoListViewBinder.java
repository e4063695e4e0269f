package de.pelralia.xtdroid.forms;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroidtrial.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TodoListViewBinder implements SimpleCursorAdapter.ViewBinder {
    TodoListViewBinder(FormTodoList todoListRef) {
        todoList = todoListRef;
    }

    /**
     * Owning list, used for resources and strings and for reloading the cursor after a checkbox
     * change.
     */
    final FormTodoList todoList;

    @Override
    public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {

        // These columns are read on every call, whichever view is being bound; their indices are
        // positional.
        final int taskState = cursor.getInt(3);
        final long minutesNeeded = cursor.getLong(5);
        final long minutesEstimated = cursor.getLong(6);
        final int priority = cursor.getInt(19);
        final int projectState = cursor.getInt(20);
        final int todoActive = cursor.getInt(21);

        // Only a value of exactly 1 counts as active; any other value hides the start button.
        boolean projectActive = (todoActive == 1);

        final de.pelralia.xtdroid.utils.XTFuncs.XTProjectState xtProjectState
                = de.pelralia.xtdroid.utils.XTFuncs.XTProjectState.fromInteger(projectState);
        final int finishedState = cursor.getInt(7);

        Calendar tmpCal = new GregorianCalendar();
        // Column 9 is taken as epoch milliseconds; a value of 0 or less means no due date and
        // hides the due badge.
        tmpCal.setTimeInMillis(cursor.getLong(9));

        switch (view.getId()) {
            case R.id.projectname_entry: {
                String projectClientname = cursor.getString(11),
                        projectProjectname = cursor.getString(14),
                        projectClientNr = cursor.getString(16),
                        projectClientName = cursor.getString(17),
                        projectDescription = cursor.getString(15);
                final int projectFlags = cursor.getInt(13);

                // The result is HTML and is rendered through Html.fromHtml, so its markup shows as
                // styling.
                String projectname =
                        de.pelralia.xtdroid.utils.XTFuncs.XTBuildProjectname(projectClientname, projectProjectname, projectClientNr
                                , projectClientName, projectFlags, projectDescription);

                final TextView tv = (TextView)view;
                tv.setText(Html.fromHtml(projectname));
            }
            return true;
            case R.id.taskstate_entry:
            // Task state and priority share one block: both set their text and pick a tinted
            // background, and a null drawable leaves the view's existing background as it was.
            case R.id.priority_entry: {
                Drawable drawable = null;
                if (view.getId()==R.id.taskstate_entry) {
                    final de.pelralia.xtdroid.utils.XTFuncs.XTTaskState xtTaskState =
                            de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.fromInteger(taskState);

                    TextView tv = (TextView)view;
                    tv.setText(xtTaskState.getName(view.getContext()));

                    // Green for in progress, checking and test OK; red for declined, waiting, test
                    // failed and problem; blue for ready, testing and the five user-defined
                    // states; any other state gets no background.
                    if ((xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.InProgress)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Checking)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.TestOk))
                        drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.shape_priority_green);
                    else if ((xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Declined)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Waiting)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.TestFailed)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Problem))
                        drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.shape_priority_red);
                    else if ((xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Ready)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Testing)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.UserDef1)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.UserDef2)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.UserDef3)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.UserDef4)
                            || (xtTaskState == de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.UserDef5))
                        drawable = ContextCompat.getDrawable(view.getContext(),R.drawable.shape_priority_blue);

                } else {
                    ((TextView)view).setText(de.pelralia.xtdroid.utils.XTFuncs.XTPriority.values()[priority].
                            getName(view.getContext()));

                    // Priority 0 to 2 is red, 3 is green, 4 and above is blue; for example 3 fails
                    // both tests and falls to green. The same value indexes XTPriority.values(),
                    // so it must lie within that enum's range.
                    if (priority <= 2) {
                        drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.shape_priority_red);
                    } else if (priority >= 4) {
                        drawable = ContextCompat.getDrawable(view.getContext(),R.drawable.shape_priority_blue);
                    } else {
                        drawable = ContextCompat.getDrawable(view.getContext(),R.drawable.shape_priority_green);
                    }
                }

                if (drawable != null) {
                    // mutate() gives this view its own drawable state, so alpha 70 out of 255 does
                    // not fade other users of the same resource.
                    drawable.mutate().setAlpha(70);
                    view.setBackgroundDrawable(drawable);
                } else {
                    return true;
                }
            }
            return true;
            case R.id.btnStart_entry: {
                // Visible only when the row is active, the project state is Active or lies between
                // UserDef1 and UserDef5 in enum order, and the user has the times-view right;
                // otherwise GONE removes it from the layout.
                if ((projectActive) && ((xtProjectState == de.pelralia.xtdroid.utils.XTFuncs.XTProjectState.Active)
                        || ((xtProjectState.compareTo(de.pelralia.xtdroid.utils.XTFuncs.XTProjectState.UserDef1) >= 0)
                        && (xtProjectState.compareTo(de.pelralia.xtdroid.utils.XTFuncs.XTProjectState.UserDef5) <= 0)))
                        && de.pelralia.xtdroid.utils.XTFuncs.XTCheckUserright(de.pelralia.xtdroid.utils.XTFuncs.rightTimesView))
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.GONE);

                ((ImageView)view).setImageResource(R.drawable.ic_play_list);
                // Both branches apply the same semi-transparent black tint: directly via
                // setImageTintList where Material APIs exist, otherwise by wrapping the drawable
                // with DrawableCompat and setting it back.
                if (MyApplication.supportsMaterialApi)
                    ((ImageView)view).setImageTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#8a000000")));
                else {
                    Drawable image = ((ImageView)view).getDrawable();
                    if (image != null) {
                        Drawable wrappedDrawable = DrawableCompat.wrap(image);
                        DrawableCompat.setTintList(wrappedDrawable
                                , android.content.res.ColorStateList.valueOf(Color.parseColor("#8a000000")));
                        ((ImageView) view).setImageDrawable(wrappedDrawable);
                    }
                }
            }
            return true;
            case R.id.todo_entry: {
                TextView tv = (TextView)view;
                final String subject = cursor.getString(1);
                final int TodoPriority = cursor.getInt(2);
                // A null subject leaves the previous text in place, while the strike-through below
                // still follows the finished state.
                if (subject != null)
                    ((TextView)view).setText(Html.fromHtml(
                            de.pelralia.xtdroid.utils.XTFuncs.XTBuildTodoSubject(subject, TodoPriority, false)));

                // Finished rows add strike-through to the existing flags; unfinished rows replace
                // all flags with anti-alias only, which also removes a strike-through left on a
                // reused view.
                if (finishedState != 0)
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else
                    tv.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            }
            return true;
            case R.id.minutesestimated_entry: {
                TextView tv = (TextView)view;
                // The estimate shows in parentheses and is hidden when 0 or less; it turns red
                // only when needed time exceeds a positive estimate, e.g. 120 needed over 90
                // estimated is red, while 60 over 90 stays dark grey.
                tv.setText("("+de.pelralia.xtdroid.utils.XTFuncs.XTMinutesToTimeStringTextual(view.getContext(), minutesEstimated,true) + ")");
                view.setVisibility((minutesEstimated > 0) ? View.VISIBLE : View.GONE);
                if ((minutesEstimated > 0) && (minutesNeeded > minutesEstimated)){
                    tv.setTextColor(todoList.getResources().getColor(R.color.red));
                } else {
                    tv.setTextColor(todoList.getResources().getColor(R.color.darkgray));
                }
            }
            return true;
            case R.id.minutesneeded_entry: {
                TextView tv = (TextView)view;
                tv.setText(de.pelralia.xtdroid.utils.XTFuncs.XTMinutesToTimeStringTextual(view.getContext(), minutesNeeded,true));
                // Hidden when the needed time is 0 or less.
                view.setVisibility((minutesNeeded > 0) ? View.VISIBLE : View.GONE);
            }
            return true;
            case R.id.paMinutesNeeded_entry:
                // The container stays visible if either time is positive and hides only when both
                // are 0 or less.
                view.setVisibility(((minutesNeeded > 0) || (minutesEstimated > 0)) ? View.VISIBLE : View.GONE);
                return true;
            case R.id.category_entry:
                final int taskCategory = cursor.getInt(18);
                // The mask keeps the low 24 bits and formats them as six hex digits, e.g.
                // 0x12FF8800 becomes #FF8800 and is parsed as opaque; a value of 0 or less gives
                // colour 0, which is fully transparent.
                view.setBackgroundColor((taskCategory > 0) ? Color.parseColor(String.format("#%06X", (0xFFFFFF & taskCategory))) : 0);
                return true;
            case R.id.due_entry: {
                if (tmpCal.getTimeInMillis() > 0) {
                    Calendar actualTime = Calendar.getInstance();

                    // Dividing by 86,400,000 ms truncates toward zero, so a due time 36 hours
                    // ahead gives 1 and one 12 hours past also gives 0.
                    final long daysDue = (tmpCal.getTimeInMillis() - actualTime.getTimeInMillis()) / (24 * 3600 * 1000);

                    final TextView tv = (TextView)view;
                    tv.setText(String.format(todoList.getString(R.string.txtDaysDue),daysDue));

                    final Drawable drawable;
                    // More than 3 days is green, 2 or 3 is yellow, and 1 or less, including
                    // overdue, is red; e.g. 5 gives green, 2 gives yellow, 0 gives red.
                    if (daysDue > 3)
                        drawable = ContextCompat.getDrawable(view.getContext(),R.drawable.shape_priority_green);
                    else
                        drawable = (daysDue <= 1) ? ContextCompat.getDrawable(view.getContext(),R.drawable.shape_priority_red) : ContextCompat.getDrawable(view.getContext(),R.drawable.shape_priority_yellow);

                    // Visibility follows whether a drawable was obtained.
                    view.setVisibility((drawable != null) ? View.VISIBLE : View.GONE);

                    if (drawable != null) {
                        drawable.mutate().setAlpha(70);
                        view.setBackgroundDrawable(drawable);
                    } else {
                        return true;
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            return true;
            case R.id.checkbox_entry:
                if (de.pelralia.xtdroid.utils.XTFuncs.XTCheckUserright(de.pelralia.xtdroid.utils.XTFuncs.rightTodoEdit)) {
                    android.widget.CheckBox cb = (android.widget.CheckBox)view;
                    // Tagging -1 and removing the listener before setChecked keeps this
                    // programmatic check from triggering a task-state change; the real id is
                    // tagged only afterwards.
                    cb.setTag(-1);
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked((finishedState != 0));
                    cb.setTag(cursor.getInt(0));
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            int finishedStateId = ((Integer) compoundButton.getTag());

                            if (finishedStateId > -1) {
                                String todoNr = de.pelralia.xtdroid.utils.XTFuncs.XTGetTodoNrFromId(finishedStateId);
                                if (!todoNr.equals("")) {
                                    if (compoundButton.isChecked()) {
                                        if (de.pelralia.xtdroid.utils.XTFuncs.XTTodoSetTaskstate(todoNr, de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.Done))
                                            todoList.reloadCursor();
                                    } else {
                                        if (de.pelralia.xtdroid.utils.XTFuncs.XTTodoSetTaskstate(todoNr, de.pelralia.xtdroid.utils.XTFuncs.XTTaskState.InProgress))
                                            todoList.reloadCursor();
                                    }
                                }
                            }
                        }
                    });
                }
            return true;
        }

        // Reached only for view ids not handled above; returning true still suppresses the
        // adapter's default binding for them.
        return true;
    }
}
