package com.ixdavex.mobilingua.db.data;

import java.util.UUID;

/**
 * Plain holder for one stored purchase: the store's purchase data and its signature. The
 * no-argument constructor leaves id at 0 and every other field null.
 */
public class Purchase {
    private int id;
    private UUID serverId;
    private String data;
    private String signature;

    public Purchase() {
        this.id = 0;
    }

    public Purchase(int id, UUID serverId, String data, String signature) {
        this.id = id;
        this.serverId = serverId;
        this.data = data;
        this.signature = signature;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getServerId() {
        return serverId;
    }

    public void setServerId(UUID serverId) {
        this.serverId = serverId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
