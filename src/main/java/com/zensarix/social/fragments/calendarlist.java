/*
 * Shows a list of upcoming calendar events, either for all groups (global mode, turned on by
 * setGlobal) or for the current group only. onCreateView builds the list view and an empty adapter
 * once and returns the same cached view on later calls. update fills the adapter from the database
 * when a refresh flag is set or the group has changed, keeping only future events sorted by start
 * time. Tapping an event row stores its group, post and event on the application object and
 * switches to the messages screen. The options menu opens the full calendar and, where the user
 * may add one, the new event screen.
 */
package com.zensarix.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.calendar.calendarlist.calendarentry;
import com.zensarix.social.calendar.calendarlist.calendaritem;
import com.zensarix.social.calendar.calendarlist.calendarlistadapter;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.util.CooLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class calendarlist extends basefragment
{
    /**
     * Set only by setGlobal and never cleared; it decides the refresh flag, the group ID, the menu
     * items and the screens used.
     */
    boolean mIsGlobal = false;
    ListView mCalendarList;
    calendarlistadapter mAdapter;
    /**
     * Starts at -2, which differs from the -1 that global mode reports, so the first global update
     * counts as a group change and reloads the list.
     */
    int mOldGroupID = -2;

    public calendarlist()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
    {
        // The list, the adapter and the click listener are created only on the first call; later
        // calls return the same view, so the adapter keeps its rows.
        if(mMainView==null)
        {
            setFragmentTitle("Upcoming Events");

            mMainView = inflater.inflate(R.layout.calendarlist, zContainer, false);

            // The adapter starts with no rows; update is what fills it.
            ArrayList<calendaritem> items = new ArrayList<calendaritem>();

            mAdapter = new calendarlistadapter(zContainer.getContext(), items);

            mCalendarList = (ListView)mMainView.findViewById(R.id.calendar_list);
            // The empty view shows whenever the adapter has no rows, for example before the first
            // update or when no event lies in the future.
            mCalendarList.setEmptyView(mMainView.findViewById(R.id.calendar_empty));
            mCalendarList.setAdapter(mAdapter);

            mCalendarList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
                {
                    // The adapter can hold rows of view types other than event entries, and
                    // tapping those does nothing.
                    calendaritem item = mAdapter.getItem(position);

                    // only an event entry opens its post
                    if(item.getViewType()==calendaritem.CALENDARITEM_EVENT)
                    {
                        calendarentry entry = (calendarentry) item;

                        calendarevent event = entry.getCalendarEvent();

                        group eventGroup = CooDatabase.getInstance().getGroup(event.mGroupID);

                        // The post is found by the event's calendar ID; when none exists, a toast
                        // is shown and the screen stays where it is.
                        post eventPost = CooDatabase.getInstance().getPostForEvent(event.mCalendarID);

                        if(eventPost==null)
                        {
                            Toast.makeText(getActivity(), "Post for event not found!", Toast.LENGTH_SHORT).show();
                        } else
                        {
                            // The group, post, event ID and calendar origin are all set on the
                            // application object before the switch to the messages screen.
                            mCooApp.setCurrentGroup(eventGroup);
                            mCooApp.setCurrentPost(eventPost);
                            mCooApp.setCurrentEvent(event.mCalendarID);
                            mCooApp.setEventFromCalendar(mIsGlobal);

                            getMainActivity().setMainView(MainActivity.FRAG_MESSAGES);
                        }
                    }
                }
            });
        }

        return mMainView;
    }

    public void setGlobal()
    {
        mIsGlobal = true;
    }

    public int getCurrentGroupID()
    {
        // Returns -1 in global mode; otherwise it reads the ID of the application's current group,
        // so group mode needs a current group set.
        return mIsGlobal ? -1 : mCooApp.getCurrentGroup().mGroupID;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared first so that items added earlier, here or elsewhere, do not pile up
        // next to these.
        menu.clear();

        MenuItem fullCalendarItem = menu.add("Full Calendar");
        fullCalendarItem.setIcon(R.drawable.calendarfull);
        fullCalendarItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Global mode always offers New Event; group mode offers it for a non-broadcast group, or
        // for a broadcast group when the user is one of its moderators.
        if(mIsGlobal)
        {
            // Potentially show new event item
            MenuItem newevent = menu.add("New Event");
            newevent.setIcon(R.drawable.addeventnew);
            newevent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else
        {
            final group grp = CooApplication.getInstance().getCurrentGroup();

            if((!grp.isBroadCast())||(grp.isBroadCast()&&grp.isModerator(CooApplication.getInstance().getUserID())))
            {
                CooLogger.log("SHow Add Event! "+grp.isBroadCast()+" "+grp.isModerator(CooApplication.getInstance().getUserID()));

                // Potentially show new event item
                MenuItem newevent = menu.add("New Event");
                newevent.setIcon(R.drawable.addeventnew);
                newevent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem itemPressed)
    {
        boolean handled = false;

        // Items are matched by title with case ignored, so these strings must match the titles
        // added in onCreateOptionsMenu.
        String pressedName = (String)itemPressed.getTitle();

        if(pressedName.equalsIgnoreCase("new event"))
        {
            // Global mode stores -1 as the chosen group, the same value getCurrentGroupID uses for
            // all groups; group mode stores the current group's ID.
            if(mIsGlobal)
            {
                mCooApp.setEventFromCalendar(true);
                mCooApp.setChosenGroup(-1);
            } else
            {
                mCooApp.setEventFromCalendar(false);
                mCooApp.setChosenGroup(mCooApp.getCurrentGroup().mGroupID);
            }

            ((MainActivity)getActivity()).setMainView(MainActivity.FRAG_NEWCALEVENT);

            handled = true;
        } else if(pressedName.equalsIgnoreCase("full calendar"))
        {
            // Full Calendar passes 0 in global mode and 1 in group mode, and opens the matching
            // calendar screen; handled stays false, so the superclass also receives this item.
            if(mIsGlobal)
            {
                CooApplication.getInstance().setShowUpcomingCalendar(0,false);
                getMainActivity().setMainView(MainActivity.FRAG_CALENDAR);
            }
            else
            {
                CooApplication.getInstance().setShowUpcomingCalendar(1,false);
                getMainActivity().setMainView(MainActivity.FRAG_GROUPCALENDAR);
            }
        }

        // Only New Event counts as handled here; every other title, Full Calendar included, is
        // passed on to the superclass.
        return handled ? true : super.onOptionsItemSelected(itemPressed);
    }

    @Override
    public void update(String zMessage) throws Exception
    {
        boolean fullreset;

        // The refresh flag is chosen by mode, so the global and group lists are reset
        // independently.
        if(mIsGlobal)
            fullreset = CooApplication.isRefresh(CooApplication.REFRESH_CALENDAR_LIST);
        else
            fullreset = CooApplication.isRefresh(CooApplication.REFRESH_GROUPCALENDAR_LIST);

        CooLogger.log("Calendar List Update reset:" + fullreset + " " + zMessage);

        int groupid = getCurrentGroupID();

        // A change of group forces a reload even when the refresh flag is not set.
        if(mOldGroupID!=groupid)
            fullreset = true; // group has changed

        mOldGroupID = groupid;

        // Without a reset, the rows from the previous load stay as they are.
        if(fullreset)
        {
            // Events including repeated ones are loaded for the group ID, which is -1 in global
            // mode.
            ArrayList<calendarevent> totalevents = calendarevent.getAllEventsWithRepeated(getCurrentGroupID());

            ArrayList<calendarevent> alleventsrepeat = new ArrayList<calendarevent>();

            // Keep only events that start in the future
            long timenow = System.currentTimeMillis();

            // The test is strict, so an event starting at exactly this millisecond or earlier is
            // dropped.
            for(calendarevent ev : totalevents)
            {
                if(ev.mCalendarStart>timenow)
                    alleventsrepeat.add(ev);
            }

            // Sort events by date
            Collections.sort(alleventsrepeat, new Comparator<calendarevent>()
            {
                // Comparing boxed Long values sorts in ascending start time, earliest first,
                // without the overflow risk of subtracting two longs.
                public int compare(calendarevent ev1, calendarevent ev2)
                {
                    Long s1 = ev1.mCalendarStart;
                    Long s2 = ev2.mCalendarStart;

                    return (s1.compareTo(s2));
                }
            });

            // The sorted events are turned into adapter rows, with the global flag passed along.
            ArrayList<calendaritem> items = calendarlistadapter.convertEventsList(alleventsrepeat, mIsGlobal);

            // The rows are replaced inside the same adapter, so the ListView keeps its adapter and
            // listener.
            mAdapter.clear();
            mAdapter.addAll(items);
            mAdapter.notifyDataSetChanged();
        }
    }
}
