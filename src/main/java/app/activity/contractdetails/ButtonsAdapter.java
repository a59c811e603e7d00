/*
 * Shows buttons registered by integer id as RecyclerView rows, in ascending id order. setButton
 * keeps a map from id to button and a sorted id list, and getItemViewType reports each row's id as
 * its view type. onCreateViewHolder therefore receives that id and wraps the button registered
 * under it instead of inflating a view. Binding does nothing, since each row is its own prebuilt
 * button.
 */
package app.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ButtonsAdapter extends RecyclerView.Adapter
{
    public ArrayList<Integer> buttonIds = new ArrayList<>();
    public HashMap<Integer, View> buttonViews = new HashMap<>();

    /**
     * A null button removes the id from the ordered list but is still stored as null in the map;
     * registering a present id again only replaces its view.
     */
    public void setButton(int id, Button button)
    {
        buttonViews.put(id, button);

        if ((button != null) && !buttonIds.contains(id))
        {
            buttonIds.add(id);
        }
        else if (button == null)
        {
            for (int i = 0; i < buttonIds.size(); i++)
            {
                if (buttonIds.get(i) == id)
                {
                    // remove takes the index i here; passing the int id directly would also be
                    // read as a position, not a value.
                    buttonIds.remove(i);
                    break;
                }
            }
        }
        Collections.sort(buttonIds);
        notifyDataSetChanged();
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return new ButtonViewHolder(buttonViews.get(i));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {
        bindButton((ButtonViewHolder) viewHolder, i);
    }

    public void bindButton(ButtonViewHolder holder, int i)
    {

    }

    @Override
    public int getItemCount()
    {
        return buttonIds.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return buttonIds.get(position);
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder
    {
        public ButtonViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
