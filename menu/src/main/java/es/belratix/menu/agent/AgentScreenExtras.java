package es.belratix.menu.agent;

import java.util.List;

/** Screens can expose widgets drawn through GUI primitives but without a vanilla widget object. */
public interface AgentScreenExtras {
    /**
     * May return null, which reports no extras; every entry is reported as active.
     */
    List<AgentWidget> agentWidgets();
}
