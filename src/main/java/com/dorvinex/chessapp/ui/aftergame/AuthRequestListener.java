/*
 * Callback that receives an AuthRequest once one is available.
 */
package com.dorvinex.chessapp.ui.aftergame;

import com.squareoffnow.selmetec.model.AuthRequest;

public interface AuthRequestListener {
    void onAuthRequest(AuthRequest request);
}
