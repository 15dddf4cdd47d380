// Stand-in for Google Tag Manager (not served here): holds the loaded container and its status.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    private final Container container;
    private final Status status;

    ContainerHolder(Container container, Status status) {
        this.container = container;
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Container getContainer() {
        return container;
    }

    /** There is no server with a newer container, so the default one stays. */
    public void refresh() {
    }
}
