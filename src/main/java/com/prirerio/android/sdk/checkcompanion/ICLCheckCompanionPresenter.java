/*
 * Handler-to-presenter call that starts a reader check.
 */
package com.prirerio.android.sdk.checkcompanion;

import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;

interface ICLCheckCompanionPresenter {

    void doCheckCompanion(CLReaderCompanion reader);

}
