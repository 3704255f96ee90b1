package es.belratix.menu.agent;

/** A widget a screen draws itself, as the agent sees it: its id, type, text and bounds. */
public record AgentWidget(String id, String type, String text, int x, int y, int w, int h) {}
