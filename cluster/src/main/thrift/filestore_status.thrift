// Last known status of the local filestore, served as "filestore" by the status service.
// The state names equal those of the filestore's own status interface.
namespace java com.elverel.cluster.filestore.status.endpoint

enum FileStoreNodeState {
    ACTIVE,
    ACTIVE_SYNCING,
    DECOMMISSION_FAILED_READ_ONLY,
    DECOMMISSIONED_READ_ONLY,
    DECOMMISSIONING_READ_ONLY,
    DOWN,
    STATUS_NOT_AVAILABLE
}

struct GlobalSyncStatus {
    1: i64 syncTimestamp,
    2: i32 totalFolders,
    3: i32 foldersSynced,
    4: i32 foldersFailed
}

struct FileStoreStatus {
    1: FileStoreNodeState state,
    2: GlobalSyncStatus syncStatus,
    3: i32 transfersPending,
    4: i32 pid
}

service FileStoreStatusService {
    FileStoreStatus getStatus()
}
