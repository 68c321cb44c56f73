/*
 * Shows the locally stored merchants in a vertical RecyclerView. onCreateView makes the list
 * itself the fragment's root view. Each onResume reads all Merchant rows from Realm, sorted by
 * merchantId, and installs a fresh MerchantAdapter over them, so rows written while the fragment
 * was away appear the next time it is shown. The adapter binds the name, the address and, when
 * present, the decoded image into a ViewHolder that looks its views up once.
 */
package co.ixmelix.wallet.client;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixmelix.wallet.client.model.Merchant;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the merchants stored on the phone, by id.
 */
public class MainMerchantFragment extends Fragment {

    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is cast to RecyclerView, so fragment_merchant must have one as its
        // root; the same view is returned below, which is what callers get from getView().
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_merchant, container, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return mRecyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A Realm instance is opened on each resume and closed in finally, even if the query or
        // the adapter setup throws.
        Realm realm = Realm.getInstance(getActivity());
        try {
            List<Merchant> merchants = new ArrayList<>(realm.where(Merchant.class).findAllSorted("merchantId"));
            mRecyclerView.setAdapter(new MerchantAdapter(merchants));
        } finally {
            realm.close();
        }
    }

    static final class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.ViewHolder> {
        private final List<Merchant> mMerchants;

        MerchantAdapter(List<Merchant> merchants) {
            mMerchants = merchants;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_merchant, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Merchant merchant = mMerchants.get(position);
            holder.mName.setText(merchant.getName());
            holder.mAddress.setText(merchant.getAddress());
            byte[] image = merchant.getImage();
            // A null image clears the ImageView, so a recycled row never keeps the previous
            // merchant's picture.
            holder.mImage.setImageBitmap(image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null);
        }

        @Override
        public int getItemCount() {
            return mMerchants.size();
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView mImage;
            private final TextView mName;
            private final TextView mAddress;

            ViewHolder(View itemView) {
                super(itemView);
                mImage = (ImageView) itemView.findViewById(R.id.merchantImage);
                mName = (TextView) itemView.findViewById(android.R.id.text1);
                mAddress = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
