package com.elverel.service.status;

import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;

/**
 * Replacement for the service manager's builder of status answers.
 */
public final class ServiceStatusBuilder {
    private final ServiceStatus m_status = new ServiceStatus();

    private ServiceStatusBuilder() {
    }

    public static ServiceStatusBuilder newInstance() {
        return new ServiceStatusBuilder();
    }

    public ServiceStatusBuilder withState(ServiceStatusReportedState state) {
        m_status.setState(state);
        return this;
    }

    public ServiceStatusBuilder withDetailCode(String detailCode) {
        m_status.setDetailCode(detailCode);
        return this;
    }

    public ServiceStatusBuilder withDetailData(String detailData) {
        m_status.setDetailData(detailData);
        return this;
    }

    public ServiceStatus build() {
        return m_status;
    }
}
