/*
 * Callback reporting a buy button tap with its view and list position.
 */
package co.ixmelix.wallet.client;

import android.view.View;

interface OnBuyButtonClickListener {
    void onBuyButtonClick(View view, int position);
}
