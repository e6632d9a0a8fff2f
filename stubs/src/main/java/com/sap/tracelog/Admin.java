// Stand-in (stubs/) for tracelog administration: trace devices, each with a state (process,
// name, configuration) whose lines TraceLog writes to <logdir>/<process>_<name>.log.
package com.sap.tracelog;

import java.io.File;

public class Admin
{
    public static class DeviceInfo
    {
        String m_process = System.getProperty("tracelog.process", "trace");

        public void process(String process)
        {
            m_process = process;
        }
    }

    public static class MutableState
    {
        final DeviceInfo m_deviceInfo = new DeviceInfo();
        final MutableConfig m_config = new MutableConfig();
        String m_name = "trace";

        public DeviceInfo deviceInfo() { return m_deviceInfo; }
        public void name(String name) { m_name = name; }
        public MutableConfig config() { return m_config; }
    }

    public static class State
    {
        public static class Make
        {
            public static MutableState state()
            {
                return new MutableState();
            }
        }
    }

    public static class MutableDeviceAdmin
    {
        private final MutableState m_state;

        MutableDeviceAdmin(MutableState state)
        {
            m_state = state;
        }

        public Config config()
        {
            return m_state.m_config;
        }

        /** Applies the fields that the configuration's assign mask selects. */
        public void config(MutableConfig config)
        {
            m_state.m_config.assign(config, config.m_assignMask);
            m_state.m_config.m_assignMask = config.m_assignMask;
        }

        /** This stand-in has no rule language: a rule changes nothing. */
        public void eval(String rule)
        {
        }
    }

    public static class MutableDevice
    {
        public static MutableDevice main = new MutableDevice(new MutableState());

        final MutableState m_state;
        private boolean m_destroyed = false;

        public MutableDevice(MutableState state)
        {
            m_state = state;
        }

        public MutableDeviceAdmin deviceAdmin()
        {
            return new MutableDeviceAdmin(m_state);
        }

        public void destroy()
        {
            m_destroyed = true;
        }

        File file()
        {
            if (m_destroyed || !m_state.m_config.m_active)
                return null;
            String dir = m_state.m_config.m_logdir;
            if (dir == null || dir.length() == 0)
                dir = System.getProperty("tracelog.logdir", ".");
            return new File(dir, m_state.m_deviceInfo.m_process + "_" + m_state.m_name + ".log");
        }
    }
}
