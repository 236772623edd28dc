// Status of the cluster controller, served as "controller" by the status service.
namespace java com.elverel.cluster.controller.status.endpoint

enum ControllerState {
    ACTIVE
}

struct ControllerStatus {
    1: ControllerState state,
    2: i32 pid,
    3: bool isLeader
}

service ClusterControllerStatusService {
    ControllerStatus getStatus()
}
