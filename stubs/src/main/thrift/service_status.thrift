// Stand-in for the service manager's shared status interface, which every service answers.
namespace java com.elverel.service

enum ServiceStatusReportedState {
    ACTIVE,
    PASSIVE,
    BUSY,
    DOWN,
    STATUS_UNAVAILABLE
}

struct ServiceStatus {
    1: ServiceStatusReportedState state,
    2: optional string detailCode,
    3: optional string detailData
}

service StatusService {
    ServiceStatus getStatus()
}
