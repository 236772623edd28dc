package com.elverel.tabctl.dll;

import org.apache.log4j.Logger;

/**
 * Plain stand-in for the service-control manager: logs the requests it is given.
 */
public class Controller {
    private static Logger s_logger = Logger.getLogger(Controller.class);

    private final Conduit m_conduit;

    public Controller(Conduit conduit) {
        m_conduit = conduit;
    }

    public void ReconfigureChildren() {
        s_logger.info(String.format("Service control: reconfigure the children of service \"%s\"", m_conduit.getServiceName()));
    }
}
