/*
 * Edit form for the application's current calendar event. onCreateView builds the views, dialogs
 * and listeners, and onResume copies the stored event into the form. The start and end fields
 * (year, month, day, hour, minute) are the one shared source that both setTimeText and
 * getCurrentEvent read. Start and end are changed through chained date and time dialogs, and the
 * repeat settings through three dialogs. Done opens a dialog asking whether to notify users. Its
 * listener builds a copy of the event from the form, checks the name and the times, passes it to
 * DataApiManager.UpdateEvent, and then switches the main view to messages.
 */
package com.zensarix.social.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen for changing an existing event. Every edit stays in the fields below until the notify
 * dialog is answered, so nothing is sent while the form is being filled in.
 */
public class calendareventedit extends basefragment {
    /**
     * Title and description inputs. Both are trimmed when read, and the title is also passed
     * through messages.cleanInvalidCharacters.
     */
    EditText mEventTitle, mEventDescription;

    /**
     * Tapping these rows opens the start or end date picker. The all-day switch disables them.
     */
    LinearLayout mStartLay, mEndLay;

    /**
     * mEventDate shows a date plus a time range. mEventStart and mEventEnd show each end of the
     * event separately.
     */
    TextView mEventDate, mEventStart, mEventEnd;

    ImageView mEventPicture;

    /**
     * The group and creator rows reuse the same message-line child ids, so the group lookups are
     * scoped to its own row.
     */
    TextView mEventGroupName, mEventGroupDescription;
    ImageView mEventGroupPic;

    TextView mEventCreatorName, mEventCreatorKnownas;
    ImageView mEventCreatorPic;

    /**
     * Created once in onCreateView and shown from the Done menu item. Its two buttons start the
     * save.
     */
    AlertDialog mNotifyUser;

    /**
     * mCalendarPic holds a local file path only when a new picture was picked in this session;
     * otherwise it is empty. mPictureAvail is true while a picture is shown, whether old or new.
     * Together they choose which picture arguments the save passes.
     */
    String mCalendarPic = "";
    boolean mPictureAvail = false;

    /**
     * Start and end time of day in 24-hour form. They are overwritten in onResume from the stored
     * event.
     */
    int mStartHour = 12, mStartMin = 0, mEndHour = 13, mEndMin = 0;

    /**
     * Calendar-style fields. The months are zero-based, as Calendar.MONTH and DatePickerDialog
     * expect, so they can be passed to and from both without adjustment.
     */
    int mStartYear = 2016, mStartMonth = 1, mStartDay = 9;
    int mEndYear = 2016, mEndMonth = 1, mEndDay = 9;

    /**
     * Remembers which end the open date and time dialogs are editing, because the listeners are
     * shared by both cases.
     */
    boolean mStartPicker = true;
    /**
     * Mirrors mAllDaySwitch. While it is true, saving replaces the chosen hours with 08:00 to
     * 17:00.
     */
    boolean mAllDay;
    Switch mAllDaySwitch;

    /**
     * mRepeatView holds the chosen repeat amount text. That text is saved as-is, so it must match
     * one of calendarevent.REPEATER_AMOUNTS.
     */
    Switch mRepeatSwitch;
    TextView mRepeatView;
    AlertDialog mRepeatChooser;

    /**
     * Summary text of the until choice, such as "Forever", "Repeat 5 times" or "Until <date>".
     */
    TextView mRepeatUntil;

    // Repeat until view items
    RadioButton mUntilForever, mUntilNumber, mUntilDate;
    /**
     * Typed occurrence count. It is accepted only when it matches one to nine digits.
     */
    TextView mUntilNumberValue;
    /**
     * Day, month and year typed for the until date. The month is one-based here, unlike the start
     * and end fields.
     */
    TextView mUntilDateDay, mUntilDateMonth, mUntilDateYear;
    AlertDialog mRepeatUntilChooser;
    /**
     * Set only inside getCurrentEvent, when the until date parses. It is 23:59 on that day, in
     * milliseconds.
     */
    long mUntilDateMilli;

    LinearLayout mRepeatLayAmount, mRepeatLayUntil, mRepeatLayExceptions;
    /**
     * Three grey separator views that are shown and hidden together with the three repeat rows.
     */
    View[] mGreyRepeat;

    TextView mRepeatExceptionsTxt;
    /**
     * Parallel arrays: the exception labels, and whether each one is selected. They must have the
     * same length, because the multi-choice dialog and createExceptionText index both arrays
     * together.
     */
    String[] mRepeatExceptions = {""};
    boolean[] mRepeatExcSelected = new boolean[1];

    /**
     * Snapshots taken when the amount and until dialogs open. They let the dialogs reset the
     * exceptions only when the choice really changed.
     */
    String mOldRepeatAmount = "";
    String mOldRepeatUntil = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form and all of its dialogs are built here. Nothing is filled from the event until
        // onResume runs.
        View mainview = inflater.inflate(R.layout.editevent, container, false);

        setFragmentTitle("Edit Event");

        mEventTitle = (EditText) mainview.findViewById(R.id.event_title);

        mEventDate = (TextView) mainview.findViewById(R.id.event_datetime);

        mEventStart = (TextView) mainview.findViewById(R.id.event_startdate);
        mEventEnd = (TextView) mainview.findViewById(R.id.event_enddate);

        mEventDescription = (EditText) mainview.findViewById(R.id.event_description);

        mEventPicture = (ImageView) mainview.findViewById(R.id.event_picture);
        LinearLayout addimg = (LinearLayout) mainview.findViewById(R.id.editevent_laypicture);
        addimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no picture, a tap goes straight to the image picker. With a picture, it
                // asks whether to change or remove it.
                if (mPictureAvail == false) {

                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    // The picked image comes back to the activity under RESULT_CALENDAREDIT_PIC, not to
                    // this fragment.
                    getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_CALENDAREDIT_PIC);
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                    photoPickerIntent.setType("image/*");
                                    getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_CALENDAREDIT_PIC);
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:
                                    // Removing clears both the flag and the path. The save then
                                    // calls UpdateEvent with a null file and true for its fourth
                                    // argument.
                                    mPictureAvail = false;
                                    mCalendarPic = "";
                                    mEventPicture.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                    builder.setMessage("Change or Remove the Image ?")
                            .setPositiveButton("Change", dialogClickListener)
                            .setNeutralButton("Remove", dialogClickListener)
                            .setNegativeButton("Cancel", dialogClickListener).show();

                }
            }
        });

        LinearLayout grouplay = (LinearLayout) mainview.findViewById(R.id.editevent_grouplay);
        LinearLayout group = (LinearLayout) mainview.findViewById(R.id.editevent_group);
        mEventGroupName = (TextView) group.findViewById(R.id.messageline_name);
        mEventGroupDescription = (TextView) group.findViewById(R.id.messageline_message);
        mEventGroupPic = (ImageView) group.findViewById(R.id.messageline_userpic);

        ImageView temp = (ImageView) group.findViewById(R.id.messageline_pic);
        temp.setVisibility(View.GONE);

        // The group row is hidden, although onResume still fills its views.
        grouplay.setVisibility(View.GONE);

        mStartLay = (LinearLayout) mainview.findViewById(R.id.event_laystartdate);
        mStartLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(true);
            }
        });

        mEndLay = (LinearLayout) mainview.findViewById(R.id.event_layenddate);
        mEndLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(false);
            }
        });

        // These ids are looked up in the whole layout, not inside the group row.
        mEventCreatorPic = (ImageView) mainview.findViewById(R.id.messageline_userpic);
        mEventCreatorName = (TextView) mainview.findViewById(R.id.messageline_name);
        mEventCreatorKnownas = (TextView) mainview.findViewById(R.id.messageline_message);

        temp = (ImageView) mainview.findViewById(R.id.messageline_pic);
        temp.setVisibility(View.GONE);

        // Save handler, shared by the Yes and No buttons of the notify dialog. The notify flag
        // starts as true and is set to false only by No.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean notify = true;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        notify = true;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        notify = false;
                        break;
                }

                // The result is thrown away. The call is made only for what it changes. When
                // "until date" is checked, it parses the typed day, month and year into
                // mUntilDateMilli, which the date branch below reads. When they do not parse, it
                // checks Forever instead, so this handler then stores "forever".
                getCurrentEvent();
                // A new calendarevent built from the stored current event. Fields the form does
                // not edit carry over from there.
                calendarevent event = new calendarevent(mCooApp.getCurrentEvent());

                event.mName = messages.cleanInvalidCharacters(mEventTitle.getText().toString().trim());
                // A blank title stops the save with a toast. No update is sent and the screen
                // stays open.
                if (event.mName.equals("")) {
                    Toast.makeText(getActivity(), "Cannot have a blank name..", Toast.LENGTH_LONG).show();
                    return;
                }

                event.mDescription = mEventDescription.getText().toString().trim();

                // Set the date to start
                Calendar scal = Calendar.getInstance();
                scal.set(Calendar.YEAR, mStartYear);
                scal.set(Calendar.MONTH, mStartMonth);
                scal.set(Calendar.DAY_OF_MONTH, mStartDay);

                // All-day events are stored as 08:00 to 17:00. For example, an all-day event from
                // day 3 to day 4 is saved as day 3 08:00 to day 4 17:00, whatever hours the fields
                // hold.
                if (mAllDay == true) {
                    scal.set(Calendar.HOUR_OF_DAY, 8);
                    scal.set(Calendar.MINUTE, 0);
                } else {
                    scal.set(Calendar.HOUR_OF_DAY, mStartHour);
                    scal.set(Calendar.MINUTE, mStartMin);
                }

                Calendar ecal = Calendar.getInstance();
                ecal.set(Calendar.YEAR, mEndYear);
                ecal.set(Calendar.MONTH, mEndMonth);
                ecal.set(Calendar.DAY_OF_MONTH, mEndDay);

                if (mAllDay == true) {
                    ecal.set(Calendar.HOUR_OF_DAY, 17);
                    ecal.set(Calendar.MINUTE, 0);
                } else {
                    ecal.set(Calendar.HOUR_OF_DAY, mEndHour);
                    ecal.set(Calendar.MINUTE, mEndMin);
                }

                event.mCalendarStart = scal.getTime().getTime();
                event.mCalendarEnd = ecal.getTime().getTime();

                // An equal start and end is allowed. Only an end strictly earlier than the start
                // aborts the save.
                if (event.mCalendarEnd < event.mCalendarStart) {
                    Toast.makeText(getActivity(), "Cannot End before you have Started!", Toast.LENGTH_SHORT).show();
                    return;
                }


                // Get the repeat fields
                if (mRepeatSwitch.isChecked()) {
                    event.mRepeat = 1;
                } else {
                    event.mRepeat = 0;
                }

                // The amount is saved even when repeat is off, with mRepeat set to 0.
                event.mRepeatAmount = mRepeatView.getText().toString().trim();

                if (mUntilForever.isChecked()) {
                    event.mRepeatUntil = "forever";
                    event.mRepeatExtra = 0;
                } else if (mUntilNumber.isChecked() && mUntilNumberValue.getText().toString().matches("[0-9]{1,9}")) {
                    event.mRepeatUntil = "number";
                    // Only a count of digits gets here; any other count leaves the event
                    // repeating forever. Counts above 100 are stored as 100.
                    event.mRepeatExtra = Integer.parseInt(mUntilNumberValue.getText().toString());
                    if (event.mRepeatExtra > 100) event.mRepeatExtra = 100;
                } else if (mUntilDate.isChecked()) {
                    event.mRepeatUntil = "date";
                    event.mRepeatExtra = mUntilDateMilli;
                }

                // Each selected exception is saved as its index followed by a comma. For example,
                // selecting items 0 and 2 stores "0,2,", with the trailing comma included.
                event.mRepeatExceptions = "";
                for (int i = 0; i < mRepeatExcSelected.length; i++) {
                    if (mRepeatExcSelected[i] == true) {
                        event.mRepeatExceptions += i + ",";
                    }
                }

                event.mAllDay = 0;
                if (mAllDay == true) event.mAllDay = 1;

                Toast.makeText(getActivity(), "Updating event..", Toast.LENGTH_SHORT).show();
                // Three cases. A new picture sends its file with false. A kept old picture sends
                // null with false. No picture sends null with true.
                if (mPictureAvail == true) {
                    if (mCalendarPic.equals("")) {
                        DataApiManager.UpdateEvent(mCooApp.getUserID(), event, null, false, notify);
                    } else {
                        DataApiManager.UpdateEvent(mCooApp.getUserID(), event, new File(mCalendarPic), false, notify);
                    }
                } else {
                    DataApiManager.UpdateEvent(mCooApp.getUserID(), event, null, true, notify);
                }

                // The screen is left right after the request is issued, without waiting for its
                // result.
                getMainActivity().setMainView(MainActivity.FRAG_MESSAGES);

            }
        };

        // Built now and shown later from onOptionsItemSelected, after the keyboard is closed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you want to notify users of this change ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener);
        mNotifyUser = builder.create();

        // Repeat section
        mRepeatSwitch = (Switch) mainview.findViewById(R.id.event_repeat);
        // Switching repeat on shows the three repeat rows. It also reloads the exception labels
        // and their selection from a snapshot of the form, so they match the amount and until
        // choices shown now.
        mRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mRepeatSwitch.isChecked() == true) {

                    mRepeatLayAmount.setVisibility(View.VISIBLE);
                    mRepeatLayUntil.setVisibility(View.VISIBLE);
                    mRepeatLayExceptions.setVisibility(View.VISIBLE);
                    mGreyRepeat[0].setVisibility(View.VISIBLE);
                    mGreyRepeat[1].setVisibility(View.VISIBLE);
                    mGreyRepeat[2].setVisibility(View.VISIBLE);

                    calendarevent current = getCurrentEvent();
                    // getCurrentEvent reads mRepeatSwitch, so it already sees the new checked
                    // state here.
                    mRepeatExceptions = current.getExceptionList();
                    mRepeatExcSelected = current.getSelectedExceptionList();

                } else {

                    mRepeatLayAmount.setVisibility(View.GONE);
                    mRepeatLayUntil.setVisibility(View.GONE);
                    mRepeatLayExceptions.setVisibility(View.GONE);
                    mGreyRepeat[0].setVisibility(View.GONE);
                    mGreyRepeat[1].setVisibility(View.GONE);
                    mGreyRepeat[2].setVisibility(View.GONE);
                }
            }
        });

        mRepeatView = (TextView) mainview.findViewById(R.id.event_repeatamount);
        // Early fill from the stored event. onResume sets this text again when it resets the view.
        mRepeatView.setText(CooApplication.getInstance().getCurrentEvent().mRepeatAmount);

        mRepeatUntil = (TextView) mainview.findViewById(R.id.event_repeatuntil);
        mRepeatExceptionsTxt = (TextView) mainview.findViewById(R.id.event_repeatexceptions);

        // The list of repeat amounts is the whole content of the amount dialog. A tap both picks
        // the amount and closes the dialog.
        ListView lv = new ListView(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, calendarevent.REPEATER_AMOUNTS);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int selected, long id) {
                // The new amount is written before getCurrentEvent is called below, so the rebuilt
                // exception list is based on the new amount.
                mRepeatView.setText(calendarevent.REPEATER_AMOUNTS[selected]);

                // Choosing the same amount keeps the current exceptions. Choosing a different one
                // clears every selection, because the old indexes would refer to other
                // occurrences.
                if (mOldRepeatAmount.equals(calendarevent.REPEATER_AMOUNTS[selected]) == false) {
                    calendarevent current = getCurrentEvent();
                    mRepeatExceptions = current.getExceptionList();
                    mRepeatExcSelected = new boolean[mRepeatExceptions.length];
                    mRepeatExceptionsTxt.setText("no exceptions");
                }

                mRepeatChooser.dismiss();
            }
        });

        AlertDialog.Builder infobuilder = new AlertDialog.Builder(getActivity());
        infobuilder.setTitle("Repeat Amount");
        infobuilder.setView(lv);
        mRepeatChooser = infobuilder.create();


        // Repeat Until section
        View v = inflater.inflate(R.layout.repeat, container, false);

        mUntilForever = (RadioButton) v.findViewById(R.id.repeat_forever);
        // Each of the three options unchecks the other two when it becomes checked, so only one
        // until choice stays selected.
        mUntilForever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    mUntilNumber.setChecked(false);
                    mUntilDate.setChecked(false);
                }
            }
        });

        mUntilNumberValue = (TextView) v.findViewById(R.id.repeat_value);

        mUntilNumber = (RadioButton) v.findViewById(R.id.repeat_occurrences);
        mUntilNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    mUntilForever.setChecked(false);
                    mUntilDate.setChecked(false);
                }
            }
        });

        mUntilDate = (RadioButton) v.findViewById(R.id.repeat_todate);
        mUntilDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    mUntilNumber.setChecked(false);
                    mUntilForever.setChecked(false);
                }
            }
        });

        mUntilDateDay = (TextView) v.findViewById(R.id.repeat_dateday);
        mUntilDateMonth = (TextView) v.findViewById(R.id.repeat_datemonth);
        mUntilDateYear = (TextView) v.findViewById(R.id.repeat_dateyear);


        AlertDialog.Builder infobuilder1 = new AlertDialog.Builder(getActivity());
        infobuilder1.setTitle("Repeat Until");
        infobuilder1.setView(v);
        // OK compares the until state with the snapshot taken when the dialog opened. Only a real
        // change updates the summary and resets the exceptions.
        infobuilder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Check if the Until has changed...
                String current = CalculateUntilRepeatString();
                if (current.equals(mOldRepeatUntil) == false) {
                    // Update and delete exceptions

                    if (mUntilForever.isChecked() == true) {
                        mRepeatUntil.setText("Forever");
                    } else if (mUntilNumber.isChecked() && !mUntilNumberValue.getText().toString().matches("[0-9]{1,9}")) {
                        Toast.makeText(getActivity(), "Invalid number!", Toast.LENGTH_SHORT).show();
                        mRepeatUntil.setText("Forever");
                        mUntilForever.setChecked(true);
                        mUntilNumber.setChecked(false);
                    } else if (mUntilNumber.isChecked() == true) {
                        mRepeatUntil.setText("Repeat " + mUntilNumberValue.getText() + " times");
                    }

                    // For a date choice, this call also writes the "Until <date>" summary, or
                    // falls back to Forever on bad input. That is why the date case has no branch
                    // of its own above.
                    calendarevent ce = getCurrentEvent();
                    mRepeatExceptions = ce.getExceptionList();
                    mRepeatExcSelected = new boolean[mRepeatExceptions.length];
                    mRepeatExceptionsTxt.setText("no exceptions");
                }


                // Dismissing here has no further effect, because the positive button already
                // closes the dialog.
                mRepeatUntilChooser.dismiss();
            }
        });

        mRepeatUntilChooser = infobuilder1.create();


        mRepeatLayAmount = (LinearLayout) mainview.findViewById(R.id.event_layrepeatamount);
        mRepeatLayAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The amount before the dialog opens. The list's click handler compares against
                // it.
                mOldRepeatAmount = mRepeatView.getText().toString().trim();

                mRepeatChooser.show();
            }
        });

        // Order matches the rows: amount, until, exceptions. The repeat switch and onResume index
        // these three directly.
        mGreyRepeat = new View[3];
        mGreyRepeat[0] = mainview.findViewById(R.id.event_layrepeatamountgrey);
        mGreyRepeat[1] = mainview.findViewById(R.id.event_layrepeatuntilgrey);
        mGreyRepeat[2] = mainview.findViewById(R.id.event_layrepeatexceptionsgrey);

        mRepeatLayUntil = (LinearLayout) mainview.findViewById(R.id.event_layrepeatuntil);
        mRepeatLayUntil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Snapshot of the until dialog's state, compared against when OK is pressed.
                mOldRepeatUntil = CalculateUntilRepeatString();

                mRepeatUntilChooser.show();
            }
        });

        mRepeatLayExceptions = (LinearLayout) mainview.findViewById(R.id.event_layrepeatexceptions);
        mRepeatLayExceptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap. It gets the current arrays, so a repeat or
                // amount change made earlier is reflected.
                AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                build.setTitle("Choose Exceptions");
                build.setMultiChoiceItems(mRepeatExceptions, mRepeatExcSelected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        CooLogger.log("Repeat Exception : " + which + " " + isChecked);
                        // Writes into the shared selection array, which the dialog also uses as
                        // its checked state. Cancelling the dialog keeps these changes.
                        mRepeatExcSelected[which] = isChecked;
                    }
                });

                build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createExceptionText();
                        dialog.dismiss();
                    }
                });

                AlertDialog a = build.create();
                a.show();
            }
        });


        mAllDaySwitch = (Switch) mainview.findViewById(R.id.event_allday);
        // Turning all-day on disables the start and end rows and greys the text. Hours chosen
        // earlier are kept in the fields, though saving ignores them while all-day is on.
        mAllDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAllDaySwitch.isChecked() == true) {
                    mAllDay = true;
                    mStartLay.setEnabled(false);
                    mEndLay.setEnabled(false);
                } else {
                    mAllDay = false;
                    mStartLay.setEnabled(true);
                    mEndLay.setEnabled(true);
                }
                setTimeText();
            }
        });

        return mainview;
    }

    /**
     * Flattens the until dialog into one comparable string: the three check states, the count
     * text, and the typed day, month and year, separated by spaces. For example, choosing "Number"
     * with 12 typed gives "false true 12 false" followed by the three date texts. Any change to
     * any part produces a different string.
     */
    private String CalculateUntilRepeatString() {
        return mUntilForever.isChecked() + " " + mUntilNumber.isChecked() + " " + mUntilNumberValue.getText().toString() + " "
                + mUntilDate.isChecked() + " " + mUntilDateDay.getText() + " " + mUntilDateMonth.getText() + " " + mUntilDateYear.getText();
    }

    /**
     * Counts the selected exceptions, for example "3 exceptions" or "no exceptions". It relies on
     * mRepeatExcSelected being at least as long as mRepeatExceptions.
     */
    private void createExceptionText() {

        int exc = 0;
        for (int i = 0; i < mRepeatExceptions.length; i++) {
            if (mRepeatExcSelected[i] == true) {
                exc++;
            }
        }

        if (exc == 0) {
            mRepeatExceptionsTxt.setText("no exceptions");
        } else {
            mRepeatExceptionsTxt.setText("" + exc + " exceptions");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The event is read again on every resume. The form fields are refilled only when
        // isResetView() is true, while the group and creator rows below are refilled every time.
        calendarevent event = mCooApp.getCurrentEvent();

        if (isResetView()) {
            mEventTitle.setText(event.mName);

            mEventDescription.setText(event.mDescription);

            // Splits the stored start and end milliseconds into the shared fields, in local time.
            // Calendar.MONTH is zero-based, which matches how those fields are used everywhere
            // else.
            Calendar scal = Calendar.getInstance();
            scal.setTimeInMillis(event.mCalendarStart);

            Calendar ecal = Calendar.getInstance();
            ecal.setTimeInMillis(event.mCalendarEnd);

            mStartYear = scal.get(Calendar.YEAR);
            mStartMonth = scal.get(Calendar.MONTH);
            mStartDay = scal.get(Calendar.DAY_OF_MONTH);
            mStartHour = scal.get(Calendar.HOUR_OF_DAY);
            mStartMin = scal.get(Calendar.MINUTE);

            mEndYear = ecal.get(Calendar.YEAR);
            mEndMonth = ecal.get(Calendar.MONTH);
            mEndDay = ecal.get(Calendar.DAY_OF_MONTH);
            mEndHour = ecal.get(Calendar.HOUR_OF_DAY);
            mEndMin = ecal.get(Calendar.MINUTE);

            // Same formats as setTimeText: for example "Mon, 05 Feb 2018" on one line, then "09:30
            // to 10:30".
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
            String start = dateFormat.format(new Date(event.mCalendarStart));

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            String time1 = timeFormat.format(new Date(event.mCalendarStart));
            String time2 = timeFormat.format(new Date(event.mCalendarEnd));
            mEventDate.setText(start + "\n" + time1 + " to " + time2);

            // An empty stored picture hides the view. Otherwise the stored picture is shown and
            // counts as present, while mCalendarPic is cleared so that saving without a new pick
            // sends no file.
            if (event.mPicture.equals("")) {
                mPictureAvail = false;
                mEventPicture.setVisibility(View.GONE);
            } else {
                mPictureAvail = true;
                CooUtils.showImageInView(event.mPicture, mEventPicture);
            }
            mCalendarPic = "";

            mAllDay = false;
            if (event.mAllDay == 1) {
                mAllDay = true;
            }
            // Setting the switch fires its listener, which updates the row states and calls
            // setTimeText. The explicit call below refreshes the text even when the checked state
            // did not change.
            mAllDaySwitch.setChecked(mAllDay);
            setTimeText();

            // Setting the switch can fire its listener, which reloads the exceptions. The lines
            // below then set them again directly from the stored event.
            mRepeatSwitch.setChecked(event.mRepeat == 1);
            mRepeatView.setText(event.mRepeatAmount);

            if (event.mRepeat == 1) {
                mRepeatLayAmount.setVisibility(View.VISIBLE);
                mRepeatLayUntil.setVisibility(View.VISIBLE);
                mRepeatLayExceptions.setVisibility(View.VISIBLE);
                mGreyRepeat[0].setVisibility(View.VISIBLE);
                mGreyRepeat[1].setVisibility(View.VISIBLE);
                mGreyRepeat[2].setVisibility(View.VISIBLE);

                mRepeatExceptions = event.getExceptionList();
                mRepeatExcSelected = event.getSelectedExceptionList();
                createExceptionText();

                if (event.mRepeatUntil.equalsIgnoreCase("forever")) {
                    mRepeatUntil.setText("Forever");
                    mUntilForever.setChecked(true);
                    mUntilNumber.setChecked(false);
                    mUntilDate.setChecked(false);
                } else if (event.mRepeatUntil.equalsIgnoreCase("number")) {
                    // The stored count is held in the long mRepeatExtra and shown as an int.
                    int num = (int) event.mRepeatExtra;
                    mRepeatUntil.setText("Repeat " + num + " times");
                    mUntilNumberValue.setText("" + num);

                    mUntilForever.setChecked(false);
                    mUntilNumber.setChecked(true);
                    mUntilDate.setChecked(false);
                } else if (event.mRepeatUntil.equalsIgnoreCase("date")) {

                    mUntilForever.setChecked(false);
                    mUntilNumber.setChecked(false);
                    mUntilDate.setChecked(true);

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(event.mRepeatExtra);

                    int dday = cal.get(Calendar.DAY_OF_MONTH);
                    // The typed month is one-based, so one is added here and one is subtracted in
                    // getCurrentEvent. For example, Calendar month 2 is shown as "3" and read back
                    // as 2.
                    int dmonth = cal.get(Calendar.MONTH) + 1;
                    int dyear = cal.get(Calendar.YEAR);

                    mUntilDateDay.setText("" + dday);
                    mUntilDateMonth.setText("" + dmonth);
                    mUntilDateYear.setText("" + dyear);

                    String enddate = "Until " + dateFormat.format(cal.getTime());
                    mRepeatUntil.setText(enddate);
                } else {
                    mRepeatUntil.setText("Forever");
                    mUntilForever.setChecked(true);
                    mUntilNumber.setChecked(false);
                    mUntilDate.setChecked(false);
                }
            } else {
                mRepeatLayAmount.setVisibility(View.GONE);
                mRepeatLayUntil.setVisibility(View.GONE);
                mRepeatLayExceptions.setVisibility(View.GONE);
                mGreyRepeat[0].setVisibility(View.GONE);
                mGreyRepeat[1].setVisibility(View.GONE);
                mGreyRepeat[2].setVisibility(View.GONE);

                // A non-repeating event resets the repeat controls to Weekly and Forever with no
                // exceptions. These become the starting choices if repeat is switched on.
                mUntilForever.setChecked(true);
                mUntilNumber.setChecked(false);
                mUntilDate.setChecked(false);

                mRepeatView.setText("Weekly");
                mRepeatUntil.setText("Forever");
                mRepeatExceptionsTxt.setText("no exceptions");
            }
        }

        group gg = CooDatabase.getInstance().getGroup(event.mGroupID);
        mEventGroupName.setText(gg.mName);
        mEventGroupDescription.setText(gg.mDescriptor);
        CooUtils.showImageInView(gg.mIcon, mEventGroupPic);

        user creator = CooDatabase.getInstance().getUser(event.mCreator);
        mEventCreatorName.setText(creator.mFirstName + " " + creator.mLastName);
        mEventCreatorKnownas.setText(creator.mKnownAs);
        CooUtils.showImageInView(creator.mProfilePic, mEventCreatorPic);
    }

    /**
     * Builds display text from the shared fields only. Even while all-day is on, mEventDate shows
     * the stored hours rather than 08:00 to 17:00.
     */
    private void setTimeText() {
        Calendar scal = Calendar.getInstance();
        scal.set(Calendar.YEAR, mStartYear);
        scal.set(Calendar.MONTH, mStartMonth);
        scal.set(Calendar.DAY_OF_MONTH, mStartDay);
        scal.set(Calendar.HOUR_OF_DAY, mStartHour);
        scal.set(Calendar.MINUTE, mStartMin);

        Calendar ecal = Calendar.getInstance();
        ecal.set(Calendar.YEAR, mEndYear);
        ecal.set(Calendar.MONTH, mEndMonth);
        ecal.set(Calendar.DAY_OF_MONTH, mEndDay);
        ecal.set(Calendar.HOUR_OF_DAY, mEndHour);
        ecal.set(Calendar.MINUTE, mEndMin);

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
        String start = dateFormat.format(scal.getTime());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String end = dateFormat.format(ecal.getTime());
        String time1 = timeFormat.format(scal.getTime());
        String time2 = timeFormat.format(ecal.getTime());

        mEventDate.setText(start + "\n" + time1 + " to " + time2);

        // All-day shows just the start date in grey, with "All Day" as the end. Otherwise both
        // rows show the date and time in the accent color.
        if (mAllDay == true) {
            mEventStart.setTextColor(Color.GRAY);
            mEventEnd.setTextColor(Color.GRAY);
            mEventStart.setText(start);
            mEventEnd.setText("All Day");
        } else {
            mEventStart.setTextColor(Color.parseColor("#2FA1E0"));
            mEventEnd.setTextColor(Color.parseColor("#2FA1E0"));
            mEventStart.setText(start + " " + time1);
            mEventEnd.setText(end + " " + time2);
        }

    }

    public void setCalendarPic(String imageFileUri) {
        mCalendarPic = imageFileUri.substring(7);
        mPictureAvail = true;
        mEventPicture.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(imageFileUri, mEventPicture);
    }

    /**
     * Opens the date dialog for the chosen end, then the time dialog once a date is set. The date
     * is stored in the fields before the time dialog appears. The text is refreshed only when a
     * time is set, so cancelling the time dialog leaves the new date stored but not shown.
     */
    public void showDateTimePicker(boolean start) {
        mStartPicker = start;

        DatePickerDialog.OnDateSetListener datelisten = new DatePickerDialog.OnDateSetListener() {
            // when dialog box is closed, below method will be called.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                if (mStartPicker == true) {
                    mStartYear = year;
                    mStartMonth = monthOfYear;
                    mStartDay = dayOfMonth;
                } else {
                    mEndYear = year;
                    mEndMonth = monthOfYear;
                    mEndDay = dayOfMonth;
                }

                TimePickerDialog.OnTimeSetListener listen = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (mStartPicker == true) {
                            mStartHour = hourOfDay;
                            mStartMin = minute;
                        } else {
                            mEndHour = hourOfDay;
                            mEndMin = minute;
                        }
                        setTimeText();
                    }
                };

                if (mStartPicker == true) {
                    // The last argument selects the 24-hour time picker.
                    TimePickerDialog tp = new TimePickerDialog(getActivity(), listen, mStartHour, mStartMin, true);
                    tp.show();
                } else {
                    TimePickerDialog tp = new TimePickerDialog(getActivity(), listen, mEndHour, mEndMin, true);
                    tp.show();
                }

            }
        };

        if (mStartPicker == true) {
            // Each dialog opens on the current field values for that end, so it starts from the
            // last choice.
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), datelisten, mStartYear, mStartMonth, mStartDay);
            dpd.show();
        } else {
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), datelisten, mEndYear, mEndMonth, mEndDay);
            dpd.show();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes the existing items so that Done is the only action on this screen.
        menu.clear();

        MenuItem done = menu.add("Done");
        done.setIcon(R.drawable.tick);
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matched by title text, ignoring case. Every item returns true, so no item selected here
        // is passed on for further handling.
        if (((String) item.getTitle()).equalsIgnoreCase("done")) {
            closeKeyboard(mEventTitle);

            // Saving happens only from this dialog's buttons, never directly from Done.
            mNotifyUser.show();

        }
        return true;
    }

    /**
     * Builds a snapshot of the form as a new event, from a copy of the stored one, without
     * checking the name or the times. It also updates the form. When the until date parses, it
     * sets mUntilDateMilli and the "Until" summary; when it does not, it checks Forever.
     */
    public calendarevent getCurrentEvent() {
        calendarevent event = new calendarevent(CooApplication.getInstance().getCurrentEvent());
        event.mName = messages.cleanInvalidCharacters(mEventTitle.getText().toString().trim());

        event.mDescription = mEventDescription.getText().toString().trim();

        Calendar scal = Calendar.getInstance();
        scal.set(Calendar.YEAR, mStartYear);
        scal.set(Calendar.MONTH, mStartMonth);
        scal.set(Calendar.DAY_OF_MONTH, mStartDay);
        if (mAllDay == true) {
            scal.set(Calendar.HOUR_OF_DAY, 8);
            scal.set(Calendar.MINUTE, 0);
        } else {
            scal.set(Calendar.HOUR_OF_DAY, mStartHour);
            scal.set(Calendar.MINUTE, mStartMin);
        }

        Calendar ecal = Calendar.getInstance();
        ecal.set(Calendar.YEAR, mEndYear);
        ecal.set(Calendar.MONTH, mEndMonth);
        ecal.set(Calendar.DAY_OF_MONTH, mEndDay);
        if (mAllDay == true) {
            ecal.set(Calendar.HOUR_OF_DAY, 17);
            ecal.set(Calendar.MINUTE, 0);
        } else {
            ecal.set(Calendar.HOUR_OF_DAY, mEndHour);
            ecal.set(Calendar.MINUTE, mEndMin);
        }

        event.mCalendarStart = scal.getTime().getTime();
        event.mCalendarEnd = ecal.getTime().getTime();


        if (mRepeatSwitch.isChecked()) {
            event.mRepeat = 1;
        } else {
            event.mRepeat = 0;
        }

        event.mRepeatAmount = mRepeatView.getText().toString().trim();

        if (mUntilForever.isChecked()) {
            event.mRepeatUntil = "forever";
            event.mRepeatExtra = 0;
        } else if (mUntilNumber.isChecked() && mUntilNumberValue.getText().toString().matches("[0-9]{1,9}")) {
            event.mRepeatUntil = "number";
            event.mRepeatExtra = Integer.parseInt(mUntilNumberValue.getText().toString());
            if (event.mRepeatExtra > 100) event.mRepeatExtra = 100;
        } else if (mUntilDate.isChecked()) {
            event.mRepeatUntil = "date";

            String day = mUntilDateDay.getText().toString().trim();
            String month = mUntilDateMonth.getText().toString().trim();
            String year = mUntilDateYear.getText().toString().trim();

            try {
                int dday = Integer.parseInt(day);
                int dmonth = Integer.parseInt(month) - 1;
                int dyear = Integer.parseInt(year);
                CooLogger.log("dday:" + dday + " dmonth:" + dmonth + " dyear:" + dyear);
                Calendar cal = Calendar.getInstance();
                // The until date is fixed at 23:59 on the chosen day, so every occurrence on that
                // day is still included.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                // Calendar is lenient by default, so out-of-range values roll over instead of
                // failing. For example, day 32 of month 1 becomes the first day of the next month.
                // Only text that is not a number reaches the catch.
                cal.set(Calendar.DAY_OF_MONTH, dday);
                cal.set(Calendar.MONTH, dmonth);
                cal.set(Calendar.YEAR, dyear);

                mUntilDateMilli = cal.getTimeInMillis();
                event.mRepeatExtra = mUntilDateMilli;

                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
                String date = dateFormat.format(mUntilDateMilli);
                mRepeatUntil.setText("Until " + date);

                CooLogger.log("Date Finish : " + mUntilDateMilli);

            } catch (Exception ex) {
                Toast.makeText(getActivity(), "Invalid date!", Toast.LENGTH_SHORT).show();
                mUntilForever.setChecked(true);
                mUntilNumber.setChecked(false);
                mUntilDate.setChecked(false);
            }
        }

        event.mAllDay = 0;
        if (mAllDay == true) event.mAllDay = 1;
        return event;
    }

    /**
     * Empty: this screen does nothing with these messages.
     */
    @Override
    public void update(String message) throws Exception {

    }

}
