/*
 * Shows the user's contacts in a grid sorted by first name and filtered by the search box, and
 * lets the user create or join a group with the selected contacts. The view is built once and
 * cached; update reloads and filters the users, sends an analytics screen view and shows the
 * Create and Join buttons only while a contact is selected. Selection is read from the mSelected
 * flag of the user objects in mCurrentUsers, and the adapter reports changes through userSelected.
 * Create first looks for an existing group with exactly these contacts plus the current user and
 * opens it; otherwise it stores the selection and starts a chatnow.
 */
package com.zensarix.social.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.components.useradapter;
import com.zensarix.social.fragments.components.usercheckedlistener;
import com.zensarix.social.fragments.components.userview;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.groups.chatnow;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class contacts extends basefragment implements usercheckedlistener
{
    GridView mGrid;
    EditText mSearch;
    Button mCreate;
    Button mJoin;
    /**
     * Holds the full sorted list from getAllUsers; getSelectedUsers reads selection flags from
     * here, not from the filtered list in the grid.
     */
    ArrayList<baseobjects> mCurrentUsers = new ArrayList<baseobjects>();
    useradapter mAdapter;

    public contacts()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
    {
        // The search box, grid and buttons are wired only on the first call; later calls return
        // the cached view.
        if(mMainView==null)
        {
            mMainView = inflater.inflate(R.layout.contacts, zContainer, false);

            setFragmentTitle("Contacts");

            mSearch = (EditText) mMainView.findViewById(R.id.contacts_search);
            mSearch.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
            mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);

            mSearch.addTextChangedListener(new TextWatcher()
            {

                public void onTextChanged(CharSequence s, int start, int before, int count){}

                public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                public void afterTextChanged(Editable s)
                {
                    try
                    {
                        JSONObject filter = new JSONObject();
                        filter.put("function", "filter");

                        // Every edit of the search box reruns update, which reads the search text
                        // itself and ignores this message.
                        update(filter.toString());
                    }
                    catch (Exception error) {error.printStackTrace();}
                }
            });

            mCurrentUsers = getAllUsers();

            mAdapter = new useradapter(getActivity(),mCurrentUsers,this);

            // GRID VIEW
            mGrid = (GridView) mMainView.findViewById(R.id.contacts_grid);

            mGrid.setAdapter(mAdapter);

            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // Tapping a cell opens that contact's screen; selection changes reach this
                    // class through the adapter's userSelected callback, not through this click.
                    userview userView = (userview) v;

                    mCooApp.setCurrentContact(userView.getUser());

                    ((MainActivity) getActivity()).setMainView(MainActivity.FRAG_CONTACT);
                }
            });

            mCreate = (Button) mMainView.findViewById(R.id.contacts_creategroup);

            mCreate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ArrayList<user> sels = getSelectedUsers();

                    if(sels.size()>=1)
                    {
                        // check if group exists

                        int totusers = sels.size()+1;

                        ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllgroups();

                        for(baseobjects groupObject : grps)
                        {
                            group existing = (group)groupObject;

                            int usernum = existing.countUsers();

                            // Only groups with exactly that many users are compared.
                            if(usernum==totusers)
                            {
                                boolean found = true;

                                for(user person : sels)
                                {
                                    // A group matches when each selected contact is a member; a
                                    // selected user who is the current user is not checked.
                                    if (!(existing.isUser(person.mUserID))&&(person.mUserID != mCooApp.getUserID()))
                                        found = false;
                                }
                                if(found)
                                {
                                    Toast.makeText(getActivity(),"Group already exists!",Toast.LENGTH_LONG).show();

                                    mCooApp.setCurrentGroup(existing);

                                    ((MainActivity)getActivity()).setMainView(MainActivity.FRAG_POSTS);

                                    // Returning here opens the existing group and skips creating a
                                    // new one.
                                    return;
                                }
                            }
                        }

                        // The selection is stored on the application object before chatnow starts,
                        // and the group is created from there.
                        mCooApp.setSelectedUsers(getSelectedUsers());

                        Toast.makeText(getActivity(), "Creating group..", Toast.LENGTH_LONG).show();

                        chatnow chat = new chatnow(mCooApp,getMainActivity());

                        chat.start();

                    } else Toast.makeText(getActivity(),"Must select some contacts",Toast.LENGTH_SHORT).show();
                }
            });

            mJoin = (Button) mMainView.findViewById(R.id.contacts_joingroup);

            mJoin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ArrayList<user> sels = getSelectedUsers();

                    if(sels.size()>=1)
                    {
                        // Joining stores the same selection and leaves the choice of group to the
                        // choose-group screen.
                        mCooApp.setSelectedUsers(getSelectedUsers());

                        ((MainActivity)getActivity()).setMainView(MainActivity.FRAG_CHOOSEGROUP);
                    } else Toast.makeText(getActivity(),"Must select some contacts",Toast.LENGTH_SHORT).show();
                }
            });

            // Both buttons start hidden; update and userSelected show them only while at least one
            // contact is selected.
            mCreate.setVisibility(View.GONE);
            mJoin.setVisibility(View.GONE);
        }

        return mMainView;
    }

    public void update(String zMessage) throws Exception
    {
        String filter = mSearch.getText().toString().trim().toLowerCase();

        mCooApp.getDefaultTracker().setScreenName("Contacts");
        mCooApp.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // A reset clears the search, the application's stored selection and every user's selection
        // flag.
        if(isResetView())
        {
            mSearch.setText("");
            filter = "";

            mCooApp.setSelectedUsers(new ArrayList<user>());

            mCooApp.setAllUserNotSelected();
        }

        // mCurrentUsers is replaced by a fresh sorted load on each update.
        mCurrentUsers = getAllUsers();

        ArrayList<baseobjects> filteredusers = new ArrayList<baseobjects>();

        for(baseobjects person : mCurrentUsers)
        {
            user userItem = (user)person;

            if(userItem.mFirstName.toLowerCase().startsWith(filter))
                filteredusers.add(person);
        }

        // Each update sets a new adapter on the grid; mAdapter still refers to the one made in
        // onCreateView.
        useradapter adapter = new useradapter(getActivity(),filteredusers,this);

        mGrid.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // The grid scrolls back to the first cell whenever the filter leaves any users.
        if(filteredusers.size()>0)
            mGrid.setSelection(0);

        if(getSelectedUsers().size()>0)
        {
            mCreate.setVisibility(View.VISIBLE);
            mJoin.setVisibility(View.VISIBLE);
        }
        else
        {
            mCreate.setVisibility(View.GONE);
            mJoin.setVisibility(View.GONE);
        }
    }

    public ArrayList<baseobjects> getAllUsers()
    {
        ArrayList<baseobjects> users = new ArrayList<baseobjects>();

        // The database list is copied into a new list, and the copy is what gets sorted and
        // returned.
        ArrayList<baseobjects> database = CooDatabase.getInstance().getAllusers(mCooApp.getUserID());

        for(baseobjects obj : database)
            users.add(obj);

        Collections.sort(users, new Comparator<baseobjects>()
        {
            public int compare(baseobjects o1, baseobjects o2)
            {
                user u1 = (user) o1;
                user u2 = (user) o2;

                // Names are compared in lowercase, so "anna" sorts before "Bob"; equal names keep
                // their loaded order, because Collections.sort is stable.
                return (u1.mFirstName.toLowerCase().compareTo(u2.mFirstName.toLowerCase()));
            }
        });

        return users;
    }

    @Override
    public void userSelected(boolean zSelected, int zUserID, String zUsername)
    {
        // Each selection change closes the keyboard and updates the buttons' visibility to match.
        closeKeyboard(mSearch);

        if(getSelectedUsers().size()>0)
        {
            mCreate.setVisibility(View.VISIBLE);
            mJoin.setVisibility(View.VISIBLE);
        }
        else
        {
            mCreate.setVisibility(View.GONE);
            mJoin.setVisibility(View.GONE);
        }
    }

    public ArrayList<user> getSelectedUsers()
    {
        ArrayList<user> users = new ArrayList<user>();

        for (baseobjects base : mCurrentUsers)
        {
            user person = (user) base;
            // Only the value 1 counts as selected.
            if (person.mSelected == 1)
                users.add(person);
        }
        return users;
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
