/*
 * Lets the user pick users from a grid and makes the picked ones moderators of the current group.
 * Selection lives on each user object and in the database: a tap flips the user's mSelected flag,
 * sets the toggle and writes the state to the database. The button then reads the chosen users
 * back from the database, sends them to the moderator API with the current group's ID, clears
 * every selection and returns to group editing. update reloads users, filters them by first-name
 * prefix and, depending on the application's add-member type, by group membership and existing
 * moderators, and hands the result to the adapter. Unlike the other fragments, this one rebuilds
 * its view on each onCreateView.
 */
package com.zensarix.social.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.components.useradapter;
import com.zensarix.social.fragments.components.usercheckedlistener;
import com.zensarix.social.fragments.components.userview;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class choosemembers extends basefragment implements usercheckedlistener
{
    GridView mGrid;
    EditText mSearch;
    ArrayList<baseobjects> mCurrentUsers;
    useradapter mAdapter;

    public choosemembers()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
    {
        View mainview = inflater.inflate(R.layout.addmembers, zContainer, false);

        setFragmentTitle("Select Members");

        // All selections are cleared when the view is built, so choices made on another screen do
        // not carry over.
        CooApplication.getInstance().setAllUserNotSelected();

        mGrid = (GridView) mainview.findViewById(R.id.addmembers_grid);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                userview userView = (userview) v;

                user clickedUser = userView.getUser();

                // The flag toggles: 0 becomes 1 and any other value becomes 0.
                int sel = clickedUser.mSelected;

                CooLogger.log("User chosen : " + sel);

                boolean selected = false;

                clickedUser.mSelected = 0;

                if (sel == 0)
                {
                    clickedUser.mSelected = 1;
                    selected = true;
                }

                userView.getToggleButton().setChecked(selected);


                // The selection must be written to the database, because the button reads it back
                // with getAllSelectedUsers rather than from the adapter.
                CooDatabase.getInstance().setUserSelected(clickedUser.mUserID, selected);

                userSelected(selected, clickedUser.mUserID, clickedUser.mFirstName);

            }
        });

        mSearch = (EditText) mainview.findViewById(R.id.contacts_search);

        mSearch.addTextChangedListener(new TextWatcher()
        {

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
                try
                {
                    JSONObject filter = new JSONObject();
                    filter.put("function", "filter");

                    // Every edit of the search box reruns update; update ignores this message and
                    // reads the search text itself.
                    update(filter.toString());
                } catch (Exception error)
                {error.printStackTrace();}
            }
        });

        // The first list is unfiltered: every user that getAllusers returns for the current user
        // ID.
        mCurrentUsers = CooDatabase.getInstance().getAllusers(CooApplication.getInstance().getUserID());

        mAdapter = new useradapter(getActivity(), mCurrentUsers, this);

        mGrid.setAdapter(mAdapter);

        Button addMembersButton = (Button) mainview.findViewById(R.id.addmembers_addmembers);
        addMembersButton.setText("Make Moderators");

        addMembersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<user> sels = CooDatabase.getInstance().getAllSelectedUsers();

                group currentgroup = CooApplication.getInstance().getCurrentGroup();

                // The users come from the database's selected set, not from the adapter, which is
                // why each tap writes its selection there.
                DataApiManager.AddModMulti(sels, currentgroup.mGroupID);

                // Selections are cleared right after the request call, and the screen switches to
                // group editing at once.
                CooApplication.getInstance().setAllUserNotSelected();

                Toast.makeText(getActivity(), "Adding moderators..", Toast.LENGTH_SHORT).show();

                ((MainActivity) getActivity()).setMainView(MainActivity.FRAG_GROUPEDIT);
            }
        });

        return mainview;
    }

    public void update(String zMessage) throws Exception
    {
        String filter = mSearch.getText().toString().trim().toLowerCase();

        // A reset clears the search box and every selection, and the empty filter lets all users
        // through.
        if (isResetView())
        {
            mCooApp.setAllUserNotSelected();
            mSearch.setText("");
            filter = "";
        }

        mCurrentUsers = CooDatabase.getInstance().getAllusers(mCooApp.getUserID());

        group currentgroup = CooApplication.getInstance().getCurrentGroup();

        ArrayList<baseobjects> filteredusers = new ArrayList<baseobjects>();

        for (baseobjects person : mCurrentUsers)
        {
            user userItem = (user) person;

            // The filter is a lowercase prefix match on first name, so "jo" keeps "John" and
            // "Joanna", and an empty filter keeps everyone.
            if (userItem.mFirstName.toLowerCase().startsWith(filter))
                filteredusers.add(person);
        }

        int addtype = CooApplication.getInstance().getAddMemberType();

        // For the moderators mode, only users listed in the group's colon-separated member list
        // are kept first; for example, "3:7:12" keeps users 3, 7 and 12.
        if(addtype==CooApplication.ADD_MEMBERS_NOT_IN_MODS) // only for Mods
        {
            ArrayList<baseobjects> groupusers = new ArrayList<baseobjects>();

            String users = currentgroup.mUserList;

            for (baseobjects person : filteredusers)
            {
                user groupUser = (user) person;

                boolean found=false;

                // A new tokenizer is made for each user and the scan continues after a match; a
                // non-numeric token makes parseInt throw, which leaves update.
                StringTokenizer strtok = new StringTokenizer(users, ":");

                while (strtok.hasMoreElements())
                {
                    String su = strtok.nextToken();
                    int uid = Integer.parseInt(su);

                    if (uid==groupUser.mUserID)
                        found=true;
                }
                if(found)
                    groupusers.add(person);
            }
            filteredusers = groupusers;
        }

        ArrayList<baseobjects> finalusers = new ArrayList<baseobjects>();

        // The second pass drops users whose IDs appear in the exclude list: moderators in the
        // moderators mode, members in the not-in-group mode. Any other non-ALL type leaves exclude
        // empty, so nobody is dropped.
        if(addtype!=CooApplication.ADD_MEMBERS_ALL) // filter out moderators or group members
        {
            String exclude = "";

            if(addtype==CooApplication.ADD_MEMBERS_NOT_IN_MODS)
                exclude = currentgroup.mModerators;
            else if(addtype==CooApplication.ADD_MEMBERS_NOT_IN_GROUP)
                exclude = currentgroup.mUserList;

            for (baseobjects filt : filteredusers)
            {
                user person = (user) filt;

                boolean found=false;

                StringTokenizer strtok = new StringTokenizer(exclude, ":");

                while (strtok.hasMoreElements())
                {
                    String su = strtok.nextToken();
                    int uid = Integer.parseInt(su);

                    if (uid == person.mUserID)
                        found = true;
                }

                if (!found)
                    finalusers.add(filt);
            }
        }
        else finalusers = filteredusers;

        mAdapter.setObjects(finalusers);
        mAdapter.notifyDataSetChanged();

        // The grid is scrolled to the top when the prefix-filtered list is not empty.
        if(filteredusers.size()>0)
            mGrid.setSelection(0);
    }

    @Override
    public void userSelected(boolean zSelected, int zUserID, String zUsername)
    {
    }

    @Override
    public void userRemoved(int zUserID)
    {
    }

    @Override
    public void GreyButtonPressed(int userid)
    {
    }
}
