// Stand-in (stubs/) for the native process helpers, built on java.lang.ProcessHandle.
package com.torvevia.jxlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Process
{
    public static class PIDSnapshot
    {
        public static class PIDNode
        {
            public int pid;
            public int ppid = -1;
            /** Identifies the process beyond its pid: its start time. */
            public long[] puid;
            public PIDNode[] children = new PIDNode[0];
        }

        final Map<Integer, PIDNode> m_nodes = new HashMap<Integer, PIDNode>();
    }

    public static int GetPID()
    {
        return (int) ProcessHandle.current().pid();
    }

    public static void KillProcess(int pid)
    {
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }

    /** Every process of the machine, with its children. */
    public static PIDSnapshot GetPIDSnapshot()
    {
        PIDSnapshot snapshot = new PIDSnapshot();
        Map<Integer, List<PIDSnapshot.PIDNode>> children = new HashMap<Integer, List<PIDSnapshot.PIDNode>>();
        ProcessHandle.allProcesses().forEach(handle -> {
            PIDSnapshot.PIDNode node = node(handle);
            snapshot.m_nodes.put(node.pid, node);
            children.computeIfAbsent(node.ppid, k -> new ArrayList<PIDSnapshot.PIDNode>()).add(node);
        });
        for (PIDSnapshot.PIDNode node : snapshot.m_nodes.values())
        {
            List<PIDSnapshot.PIDNode> list = children.get(node.pid);
            if (list != null)
                node.children = list.toArray(new PIDSnapshot.PIDNode[0]);
        }
        return snapshot;
    }

    public static PIDSnapshot.PIDNode FindPIDNode(PIDSnapshot snapshot, int pid)
    {
        return snapshot.m_nodes.get(pid);
    }

    /** The process as it is now, without children; null when it is gone. */
    public static PIDSnapshot.PIDNode GetPIDNode(int pid)
    {
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        return handle.isPresent() ? node(handle.get()) : null;
    }

    private static PIDSnapshot.PIDNode node(ProcessHandle handle)
    {
        PIDSnapshot.PIDNode node = new PIDSnapshot.PIDNode();
        node.pid = (int) handle.pid();
        node.ppid = handle.parent().map(p -> (int) p.pid()).orElse(-1);
        node.puid = new long[] { handle.info().startInstant().map(i -> i.toEpochMilli()).orElse(0L) };
        return node;
    }
}
