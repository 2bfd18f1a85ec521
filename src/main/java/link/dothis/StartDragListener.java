/*
 * Callback for starting a drag on a RecyclerView view holder.
 */
package link.dothis;

import androidx.recyclerview.widget.RecyclerView;

public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
