package com.zalsano.nextel.models;

import com.zalsano.nextel.models.mainmodels.SubmoduleModel;

/**
 * An item that belongs to a submodule, and through it to a module action type.
 */
public interface ActionTypeItemInterface {

    /**
     * The action type of the submodule, or 0 when there is none.
     */
    int getOptActionType();

    SubmoduleModel getSubmodule();

    void setSubmodule(SubmoduleModel submodule);
}
