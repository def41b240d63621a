/*
 * Shows download packages as a sectioned RecyclerView list in which header rows and package rows
 * share a single list of Section entries. Header rows show a title; the header at position 0 also
 * shows load-all and cancel buttons. Those buttons are enabled from the LocalPreferences running
 * flag and the isAllVideoDownloaded field. Package rows show a "x von y Videos geladen" progress
 * line, counted from files on disk only for section 0. Button presses and row taps go out through
 * OnClickAdapterListener.
 */
package de.landano.dgs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.landano.dgs.R;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.HeaderModel;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.interfaces.Section;
import de.landano.dgs.interfaces.StickyHeader;
import de.landano.dgs.utils.FileUtils;

import java.util.ArrayList;

public class PackagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes: headers use 0 and package rows use 1, and onCreateViewHolder picks the
     * layout from them.
     */
    private static final int STICKY_ITEM_TYPE = 0;
    private static final int TEXT_ITEM_TYPE = 1;
    private final OnClickAdapterListener onClickAdapterListener;
    private final Context context;
    private ArrayList<Section> mItems;
    private final DAO_Factory dao_factory;
    /**
     * Read only when the header at position 0 is bound, so a change shows after that row is bound
     * again.
     */
    public boolean isAllVideoDownloaded;

    public PackagesAdapter(Context context, ArrayList<Section> mItems, OnClickAdapterListener onClickAdapterListener) {
        this.context = context;
        this.mItems = mItems;
        this.onClickAdapterListener = onClickAdapterListener;
        this.dao_factory = new DAO_Factory(context);

    }

    @Override
    public int getItemViewType(int position) {
        // Each entry's isHeader flag alone decides which holder type and layout it gets.
        if (mItems.get(position).isHeader())
            return STICKY_ITEM_TYPE;
        return TEXT_ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == STICKY_ITEM_TYPE) {
            return new HeaderViewHolder(inflater.inflate(R.layout.row_view_package_header, parent, false));
        } else {
            return new ItemViewHolder(inflater.inflate(R.layout.row_view_package, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every entry, header or not, is cast to HeaderModel, so the list may hold only
        // HeaderModel objects.
        HeaderModel headerModel = (HeaderModel) mItems.get(position);
        PackageDTO packageDTO = headerModel.getPackageDTO();
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.headerTitle.setText(mItems.get(position).getName());
            setHeaderItemsAndVisibility(headerViewHolder, position);

        } else if (holder instanceof ItemViewHolder) {
            int downloadedVideoCount;
            // Only section 0 counts files on disk, and the shown count is capped at wnv_count. For
            // example, with 12 files and wnv_count "10" it shows "10 von 10", and with 7 files "7
            // von 10". wnv_count must parse as an integer.
            if (mItems.get(position).sectionPosition() == 0) {
                downloadedVideoCount = FileUtils.getCount(context, packageDTO.package_id);
                int nwvCount = Integer.parseInt(packageDTO.wnv_count);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.packageTitle.setText(packageDTO.title);
                if (downloadedVideoCount >= nwvCount)
                    itemViewHolder.packageDetail.setText(nwvCount + " von " + packageDTO.wnv_count + " Videos geladen");
                else
                    itemViewHolder.packageDetail.setText(downloadedVideoCount + " von " + packageDTO.wnv_count + " Videos geladen");
            } else {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.packageTitle.setText(packageDTO.title);
                // Rows outside section 0 always show zero loaded videos.
                itemViewHolder.packageDetail.setText("0 von " + packageDTO.wnv_count + " Videos geladen");
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The package is looked up again at click time using the position captured at
                    // bind time.
                    onClickAdapterListener.onItemClick(((HeaderModel) mItems.get(position)).getPackageDTO());
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }


    private void setHeaderItemsAndVisibility(HeaderViewHolder viewHolderHeader, int position) {
        if (viewHolderHeader != null) {
            // Only the header at position 0 gets the load-all and cancel buttons. Other headers
            // hide both; a recycled holder shows them again at position 0.
            if (position == 0) {
                viewHolderHeader.loadAllVideoButton.setVisibility(View.VISIBLE);
                viewHolderHeader.cancelButton.setVisibility(View.VISIBLE);
                viewHolderHeader.loadAllVideoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickAdapterListener.onClickLoadAllVideo();
                    }
                });
                viewHolderHeader.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickAdapterListener.onClickCancelAllVideo();
                    }
                });

                // While a load-all is running, load-all is disabled and greyed and cancel is
                // enabled in blue; otherwise the reverse.
                if (LocalPreferences.isAllVideoRunning()) {
                    setVisibilityOfDownloadButton(true, viewHolderHeader);
                } else {
                    setVisibilityOfDownloadButton(false, viewHolderHeader);
                }
                // Runs after the running-state call, so when everything is downloaded both buttons
                // end up disabled and grey whatever the running flag says.
                if (isAllVideoDownloaded) {
                    setDisableButtons(viewHolderHeader);
                }

            } else {
                viewHolderHeader.loadAllVideoButton.setVisibility(View.GONE);
                viewHolderHeader.cancelButton.setVisibility(View.GONE);
            }
        }
    }

    private void setVisibilityOfDownloadButton(boolean isVisible, HeaderViewHolder viewHolderHeader) {
        // Does nothing when the header layout lacks either button.
        if (viewHolderHeader.loadAllVideoButton != null && viewHolderHeader.cancelButton != null) {
            if (isVisible) {
                viewHolderHeader.loadAllVideoButton.setEnabled(false);
                viewHolderHeader.loadAllVideoButton.setTextColor(context.getResources().getColor(R.color.gray));
                viewHolderHeader.cancelButton.setEnabled(true);
                viewHolderHeader.cancelButton.setTextColor(ContextCompat.getColor(context, R.color.blue_title_textview));
            } else {
                viewHolderHeader.cancelButton.setEnabled(false);
                viewHolderHeader.cancelButton.setTextColor(context.getColor(R.color.gray));
                viewHolderHeader.loadAllVideoButton.setEnabled(true);
                viewHolderHeader.loadAllVideoButton.setTextColor(ContextCompat.getColor(context, R.color.blue_title_textview));
            }
        }
    }

    /**
     * Disables both header buttons and greys their text, with the same null check.
     */
    private void setDisableButtons(HeaderViewHolder viewHolderHeader) {
        if (viewHolderHeader.loadAllVideoButton != null && viewHolderHeader.cancelButton != null) {
            viewHolderHeader.loadAllVideoButton.setEnabled(false);
            viewHolderHeader.loadAllVideoButton.setTextColor(context.getResources().getColor(R.color.gray));
            viewHolderHeader.cancelButton.setEnabled(false);
            viewHolderHeader.cancelButton.setTextColor(context.getResources().getColor(R.color.gray));
        }
    }

    /**
     * Only stores the flag; nothing is redrawn until the header row is bound again.
     */
    public void setIsAllVideoDownloaded(boolean isDownloaded) {
        isAllVideoDownloaded = isDownloaded;
    }


    /**
     * Swaps in the new list without notifying the RecyclerView, so the caller has to trigger a
     * redraw.
     */
    public void updateList(ArrayList<Section> sectionArrayList) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems = sectionArrayList;
    }

    /**
     * Implemented by the screen using this adapter; the first two methods come from the position-0
     * header buttons and onItemClick from a tap on a package row.
     */
    public interface OnClickAdapterListener {
        void onClickLoadAllVideo();

        void onClickCancelAllVideo();

        void onItemClick(PackageDTO packageDTO);

    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView packageTitle;
        TextView packageDetail;

        ItemViewHolder(View itemView) {
            super(itemView);
            packageTitle = itemView.findViewById(R.id.row_package_name);
            packageDetail = itemView.findViewById(R.id.row_package_details);
        }
    }


    /**
     * Holds the header title and both buttons; setHeaderItemsAndVisibility decides, per position,
     * whether the buttons show.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements StickyHeader {

        TextView headerTitle;
        Button loadAllVideoButton;
        Button cancelButton;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.row_view_package_header_textView);
            loadAllVideoButton = itemView.findViewById(R.id.load_video_btn);
            cancelButton = itemView.findViewById(R.id.cancel_btn);
        }
    }

}
