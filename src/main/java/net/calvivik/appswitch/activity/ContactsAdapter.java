/*
 * Shows contacts as two-line rows: the name, and the phone number from the contact's stored
 * record. The tapped row can be moved to the front.
 */
package net.calvivik.appswitch.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.realm.AppItem;

/**
 * The contacts of ContactsActivity, most recent first: name and phone number per row.
 */
final class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactHolder> {
    /**
     * This is the adapter's own copy. ContactsClickListener reads it to check the tapped position
     * and fetch the contact, and moveToTop reorders it in place.
     */
    final ArrayList<AppItem> items;

    ContactsAdapter(List<AppItem> contacts) {
        // Copying means moveToTop never reorders the caller's list.
        items = new ArrayList<>(contacts);
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        AppItem contact = items.get(position);
        holder.name.setText(contact.name);
        // A contact with no stored record gets no number instead of failing.
        holder.number.setText(contact.installed != null ? contact.installed.getPhoneNumber() : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Moves a contact just reached to the top of the list. */
    void moveToTop(int position) {
        // remove returns the item, and it is inserted at index 0. For [A, B, C, D] and position 2,
        // the result is [C, A, B, D].
        items.add(0, items.remove(position));
        // Every row from 0 up to position shifts, so all rows are rebound.
        notifyDataSetChanged();
    }

    static final class ContactHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;

        ContactHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(android.R.id.text1);
            number = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
