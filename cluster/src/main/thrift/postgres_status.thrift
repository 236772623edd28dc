// Status of the local PostgreSQL, served as "postgres" by the status service.
// The values equal those of com.elverel.cluster.status.PostgresState.
namespace java com.elverel.cluster.postgres.status.endpoint

enum PostgresState {
    ACTIVE = 0,
    PASSIVE = 1,
    NOT_AVAILABLE_SYNCING = 2,
    DOWN = 3,
    STATUS_NOT_AVAILABLE = 4
}

struct PostgresStatus {
    1: PostgresState state,
    2: i32 pid
}

service PostgresStatusService {
    PostgresStatus getStatus()
}
