package com.ixdavex.mobilingua.db.data;

import java.util.UUID;

/**
 * Plain holder for one dictionary folder. Folders form a tree through parentFolderId, and a null
 * parent marks a top-level folder.
 */
public class DictionaryFolder {
    private int id;
    private UUID serverId;
    private UUID parentFolderId;
    private String name;

    public DictionaryFolder(int id, UUID serverId, UUID parentFolderId, String name) {
        this.id = id;
        this.serverId = serverId;
        this.parentFolderId = parentFolderId;
        this.name = name;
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

    public UUID getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(UUID parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
