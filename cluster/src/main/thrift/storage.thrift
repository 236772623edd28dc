// Disk usage of every node, served on cluster.storage.port.
// The enum values equal those of com.elverel.domain.admin.ResourceType and State.
namespace java com.elverel.cluster.storage.endpoint

enum ResourceType {
    DISK = 0
}

enum State {
    NORMAL = 0,
    WARNING = 1,
    CRITICAL = 2
}

struct StorageServiceResult {
    1: string workerName,
    2: string path,
    3: ResourceType resourceType,
    4: i64 totalSpace,
    5: i64 usedSpace,
    6: i64 lastUpdate,
    7: State state
}

exception StorageServerException {
    1: string message
}

service StorageService {
    list<StorageServiceResult> getResult() throws (1: StorageServerException e)
}
