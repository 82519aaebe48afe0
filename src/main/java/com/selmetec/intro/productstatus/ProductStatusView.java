/*
 * The contract the status view model calls to drive the screen: a loading state, product details,
 * connection errors and the firmware update state.
 */
package com.selmetec.intro.productstatus;

import com.selmetec.intro.productintro.ProductItem;

public interface ProductStatusView {
    enum UpdateStatus{
        checking,updateavailable,noupdate,notconnected
    }

    public void showLoading(boolean isShowCallback);
    public void showProductInfo(ProductItem productItem);

    public void showConnectionError();

    public void showUpdateStatus(UpdateStatus status);

}
