/*
 * Runs a draggable, throwable ball drawn with the logo sprite over menu screens, and acts only
 * while field_1687 is null. The screen that draws the docked logo reports its place through
 * publishDock, and a left or right press inside that disc frees the ball. onMouseButton starts a
 * hold, paint samples the pointer each frame while it is held, and release turns the recent
 * samples into a throw velocity. Each paint call then runs a fixed-step simulation with gravity,
 * edge walls and visible widgets as obstacles, and draws the sprite rotated. All state lives in
 * the single shared instance, and onClientTick sends the ball back to the dock once field_1687 is
 * set.
 */
package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.agent.AgentScreenExtras;
import es.belratix.menu.agent.AgentWidget;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4264;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Singleton: juega lanzándolo solo dentro del menú, nunca en mundo. */
public final class MenuBall {

    private static final class_2960 LOGO = Compat.id("espectral-menu", "logo");

    /**
     * Physics advances in fixed 1/240 s steps; paint adds real frame time to the accumulator and
     * runs as many whole steps as fit, so motion does not depend on frame rate.
     */
    private static final float STEP = 1.0f / 240.0f;
    /**
     * Caps one frame's elapsed time at 0.1 s, so a stall runs at most about 24 steps instead of
     * catching up all at once.
     */
    private static final float MAX_FRAME = 0.1f;
    /**
     * Gravity scales with screen height: on a 240-high screen each second adds 3.2 * 240 = 768
     * units/s of downward speed.
     */
    private static final float GRAVITY = 3.2f;    // en multiplos de alto/s²
    /**
     * Walls return 60% of the incoming normal speed, while widgets (BOUNCE_BUTTON) return 50%.
     */
    private static final float BOUNCE_WALL = 0.6f;
    private static final float BOUNCE_BUTTON = 0.5f;
    /**
     * A rebound slower than this, in units/s, is zeroed so the ball comes to rest instead of
     * bouncing endlessly.
     */
    private static final float REST_SPEED = 40.0f;
    private static final float ROLL_DRAG = 1.4f;          // rodando decae rapido...
    private static final float AIR_SPIN_DRAG = 0.3f;      // ...la rotacion en el aire dura
    private static final float MAX_THROW = 4.0f;          // tope del fling, en multiplos de ancho/s
    /**
     * A release within 3 units of the press point on both axes counts as a click, not a drag.
     */
    private static final float CLICK_SLOP = 3.0f;
    private static final long THROW_WINDOW_MS = 60;
    /**
     * Size of the ring buffer of pointer samples used to measure the throw.
     */
    private static final int SAMPLES = 8;

    private static final MenuBall INSTANCE = new MenuBall();

    /**
     * Set by publishDock; dockHost is compared by identity with the current screen before a docked
     * press is accepted.
     */
    private class_437 dockHost;
    private float dockX;
    private float dockY;
    private float dockR;

    /**
     * False means docked, and paint then draws nothing.
     */
    private boolean free;        
    private float x;
    private float y;
    private float r;
    private float vx;
    private float vy;
    private float angle;
    private float spin;

    /**
     * Screen size the position was last fitted to; these are the wall limits and the base for
     * gravity and throw caps.
     */
    private int width;
    private int height;

    /**
     * -1 means no previous frame, so the next paint uses a time step of 0.
     */
    private long lastFrameMs = -1;
    private float accumulator;

    private boolean held;
    private int heldButton;
    private boolean fromDock;
    private float grabDx;
    private float grabDy;
    private float pressX;
    private float pressY;
    private float pointerX;
    private float pointerY;
    /**
     * Ring buffer: sampleHead is the next slot to write, and samples counts valid entries up to
     * SAMPLES.
     */
    private final long[] sampleMs = new long[SAMPLES];
    private final float[] sampleX = new float[SAMPLES];
    private final float[] sampleY = new float[SAMPLES];
    private int samples;
    private int sampleHead;

    /**
     * Flat rectangle list, four floats each (left, top, right, bottom), rebuilt on every paint; it
     * starts with room for 16 and doubles when full.
     */
    private float[] solids = new float[4 * 16];
    private int solidCount;

    /**
     * Cache of AgentWidget regions keyed on screen identity and size, so agentWidgets is queried
     * again only when one of these changes.
     */
    private class_437 paintedFor;
    private int paintedW;
    private int paintedH;
    private float[] painted = new float[0];

    private MenuBall() {}

    public static MenuBall get() {
        return INSTANCE;
    }

    public boolean docked() {
        return !free;
    }

    // -------------------------------------------------- dock

    /** Posicion y radio del logo anclado, publicados por la pantalla que lo pinta. */
    public void publishDock(class_437 host, float cx, float cy, float radius) {
        this.dockHost = host;
        this.dockX = cx;
        this.dockY = cy;
        this.dockR = radius;
    }

    // -------------------------------------------------- fuera de mundo

    /** Al entrar en un mundo la bola vuelve al anclaje. */
    public void onClientTick(class_310 minecraft) {
        // Does nothing until field_1687 is set; before that the ball keeps its state.
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        if (free || held) {
            free = false;       
            held = false;
            // Clearing dockHost means the dock cannot be pressed again until a screen calls
            // publishDock.
            dockHost = null;
        }
    }

    // -------------------------------------------------- raton

    /** El raton llega en pixeles fisicos; esto lo pasa a coordenadas escaladas de la GUI. */
    private static float scaledMouseX(class_310 minecraft) {
        // Math.max(1, ...) avoids division by zero; with a divisor of 1920 and a multiplier of
        // 480, a raw x of 960 becomes 240.
        int sw = Math.max(1, minecraft.method_22683().method_4480());
        return (float) (minecraft.field_1729.method_1603()
                * minecraft.method_22683().method_4486() / sw);
    }

    private static float scaledMouseY(class_310 minecraft) {
        int sh = Math.max(1, minecraft.method_22683().method_4507());
        return (float) (minecraft.field_1729.method_1604()
                * minecraft.method_22683().method_4502() / sh);
    }

    /**
     * Eventos de boton del raton. Devuelve true si la bola consume el evento.
     */
    public boolean onMouseButton(class_310 minecraft, int button, int action) {
        if (held) {
            // During a hold, only releasing the same button that grabbed ends it.
            if (action == GLFW.GLFW_RELEASE && button == heldButton) {
                release(minecraft);
                return true;
            }
            return action == GLFW.GLFW_PRESS; // mientras se arrastra se tragan las pulsaciones de otros botones
        }
        // Only presses of button 0 or 1 can grab the ball.
        if (action != GLFW.GLFW_PRESS || (button != 0 && button != 1)) {
            return false;
        }
        if (minecraft == null || minecraft.field_1687 != null) {
            return false;
        }
        class_437 screen = Compat.getScreen(minecraft);
        if (screen == null) {
            return false;
        }
        float mx = scaledMouseX(minecraft);
        float my = scaledMouseY(minecraft);

        if (free) {
            if (!inside(mx, my, x, y, r)) {
                return false;
            }
            fromDock = false;
        } else {
            // Anclada: solo en la pantalla que publico el anclaje y dentro del logo.
            if (screen != dockHost || dockR <= 0
                    || !inside(mx, my, dockX, dockY, dockR)) {
                return false;
            }
            // Leaving the dock places the ball exactly over the logo at its size with no rotation.
            // Width and height come from the screen so the first fit in paint sees no size change
            // and does not rescale the position.
            free = true;
            fromDock = true;
            x = dockX;
            y = dockY;
            r = dockR;
            angle = 0;
            width = screen.field_22789;
            height = screen.field_22790;
            // Drops leftover frame time so no stale steps run after the grab.
            accumulator = 0;
        }

        held = true;
        heldButton = button;
        grabDx = x - mx; // se conserva al arrastrar (toma por donde la agarraste)
        grabDy = y - my;
        pressX = mx;
        pressY = my;
        pointerX = mx;
        pointerY = my;
        // Each grab restarts from rest, with a sample history holding only the press point.
        vx = 0;
        vy = 0;
        samples = 0;
        sample(class_156.method_658(), mx, my);
        return true;
    }

    /**
     * Suelto: un click sin arrastre desde el anclaje lanza un arco alto a la
     * izquierda o a la derecha; si no, flick. La velocidad sale del ultimo
     * tramo con movimiento real, asi un pausa-y-suelta NO fusila la bola.
     */
    private void release(class_310 minecraft) {
        held = false;
        // With reduced motion, a release just leaves the ball still; paint then only pushes it out
        // of overlaps.
        if (ClientConfig.getInstance().reducedMotion()) {
            vx = 0;
            vy = 0;
            spin = 0;
            return;
        }
        float mx = scaledMouseX(minecraft);
        float my = scaledMouseY(minecraft);
        long now = class_156.method_658();
        // Adds the release position so the newest sample is taken at the moment of release.
        sample(now, mx, my);

        boolean click = Math.abs(mx - pressX) <= CLICK_SLOP && Math.abs(my - pressY) <= CLICK_SLOP;
        if (fromDock && click) {
            // Arco alto: a la derecha con el boton derecho, a la izquierda con el izquierdo.
            float side = heldButton == 1 ? 1 : -1;
            // On a 240-high screen this gives vx = ±84 and vy = -132, an upward arc.
            vx = side * height * 0.35f;
            vy = -height * 0.55f;
            spin = side * 6.0f;
            return;
        }

        // newest is the slot just before sampleHead. The loop walks back until it reaches a sample
        // at least 60 ms old or runs out. With samples at now-10, now-30 and now-70 ms, oldest
        // stops on the one at now-70.
        int newest = (sampleHead + SAMPLES - 1) % SAMPLES;
        int oldest = newest;
        for (int i = 1; i < samples; i++) {
            int idx = (newest - i + SAMPLES) % SAMPLES;
            oldest = idx;
            if (now - sampleMs[idx] >= THROW_WINDOW_MS) {
                break;
            }
        }
        float dt = (sampleMs[newest] - sampleMs[oldest]) / 1000.0f;
        // Camino sin movimiento real = quieto a medio tirar: no hay tiro.
        if (dt > 0.004f && now - sampleMs[oldest] <= 180) {
            vx = (sampleX[newest] - sampleX[oldest]) / dt;
            vy = (sampleY[newest] - sampleY[oldest]) / dt;
            // The speed cap scales with width: at 320 the cap is 1280, so a measured 2000 is
            // scaled down by 0.64 while keeping direction.
            float max = MAX_THROW * Math.max(1, width);
            float speed = (float) Math.sqrt(vx * vx + vy * vy);
            if (speed > max) {
                vx *= max / speed;
                vy *= max / speed;
            }
        } else {
            vx = 0;
            vy = 0;
        }
    }

    private void sample(long now, float mx, float my) {
        sampleMs[sampleHead] = now;
        sampleX[sampleHead] = mx;
        sampleY[sampleHead] = my;
        // The head wraps modulo 8, so once the count reaches 8 each new sample overwrites the
        // oldest.
        sampleHead = (sampleHead + 1) % SAMPLES;
        if (samples < SAMPLES) {
            samples++;
        }
    }

    private static boolean inside(float px, float py, float cx, float cy, float radius) {
        float dx = px - cx;
        float dy = py - cy;
        // Compares squared distances to avoid a square root; a point on the rim counts as inside.
        return dx * dx + dy * dy <= radius * radius;
    }

    // -------------------------------------------------- pintado + simulacion

    public void paint(Object gfx, class_437 screen) {
        class_310 minecraft = class_310.method_1551();
        // Also skips when screen is not the current screen. Resetting lastFrameMs makes the first
        // frame after a skip use a step of 0.
        if (!free || minecraft == null || minecraft.field_1687 != null
                || Compat.getScreen(minecraft) != screen) {
            lastFrameMs = -1;
            return;
        }
        long now = class_156.method_658();
        float dt = lastFrameMs < 0 ? 0 : Math.min(MAX_FRAME, (now - lastFrameMs) / 1000.0f);
        lastFrameMs = now;

        // Fitting comes before collecting solids so walls and obstacles match the current size.
        fit(screen.field_22789, screen.field_22790);
        collectSolids(screen);

        if (held) {
            pointerX = scaledMouseX(minecraft);
            pointerY = scaledMouseY(minecraft);
            sample(now, pointerX, pointerY);
            // While held, the ball follows the pointer plus the grab offset, kept inside the
            // screen; widgets are ignored.
            x = clamp(pointerX + grabDx, r, width - r);
            y = clamp(pointerY + grabDy, r, height - r);
            spin *= (float) Math.exp(-dt * 4.0f); // el giro se amansa mientras se sostiene
            angle += spin * dt;
            accumulator = 0;
        } else if (ClientConfig.getInstance().reducedMotion()) {
            vx = 0;
            vy = 0;
            spin = 0;
            // Passing false only pushes the ball out of overlaps, with no bounce or friction.
            resolve(false);
        } else {
            accumulator += dt;
            // With 0.016 s added to an empty accumulator, three steps run (0.0125 s) and about
            // 0.0035 s carries over to the next frame.
            while (accumulator >= STEP) {
                step(STEP);
                accumulator -= STEP;
            }
        }

        // Capa propia: el logo encima de la UI, con su rotacion.
        Compat.uiNextLayer(gfx);
        Compat.uiPush(gfx, x, y);
        Compat.uiRotate(gfx, angle);
        // Diameter rounded to whole units; the sprite is drawn centred on the pushed origin so the
        // rotation turns about the ball's centre.
        int size = Math.round(r * 2);
        Compat.uiSprite(gfx, LOGO, -size / 2, -size / 2, size, size, -1);
        Compat.uiPop(gfx);
    }

    private void fit(int w, int h) {
        // Skips invalid sizes and unchanged sizes, so the position is only rescaled on a real
        // resize.
        if (w <= 0 || h <= 0 || (w == width && h == height)) {
            return;
        }
        if (width > 0 && height > 0) {
            // Keeps the relative position: x = 160 on a 320-wide screen becomes 240 at 480 wide.
            x *= (float) w / width;
            y *= (float) h / height;
        }
        width = w;
        height = h;
        // The radius only shrinks, to at most a quarter of the shorter side, and never grows back
        // on a larger screen.
        r = Math.min(r, Math.min(w, h) * 0.25f);
        x = clamp(x, r, w - r);
        y = clamp(y, r, h - r);
    }

    private void collectSolids(class_437 screen) {
        solidCount = 0;
        List<? extends class_364> children = screen.method_25396();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            class_364 child = children.get(i);
            // Obstacles are children that are class_339 with field_22764 true and are also
            // class_4264 or class_357.
            if ((child instanceof class_4264 || child instanceof class_357)
                    && child instanceof class_339 widget && widget.field_22764) {
                addSolid(widget.field_22760, widget.field_22761,
                        widget.method_25368(), Compat.widgetHeight(widget));
            }
        }
        if (screen instanceof AgentScreenExtras extras) {
            // Rebuilds the cached regions when the screen instance or its size changes.
            if (screen != paintedFor || screen.field_22789 != paintedW
                    || screen.field_22790 != paintedH) {
                List<AgentWidget> regions = extras.agentWidgets();
                painted = new float[regions.size() * 4];
                for (int i = 0; i < regions.size(); i++) {
                    AgentWidget w = regions.get(i);
                    painted[i * 4] = w.x();
                    painted[i * 4 + 1] = w.y();
                    painted[i * 4 + 2] = w.w();
                    painted[i * 4 + 3] = w.h();
                }
                paintedFor = screen;
                paintedW = screen.field_22789;
                paintedH = screen.field_22790;
            }
            for (int i = 0; i < painted.length; i += 4) {
                addSolid((int) painted[i], (int) painted[i + 1],
                        (int) painted[i + 2], (int) painted[i + 3]);
            }
        }
    }

    private void addSolid(int sx, int sy, int sw, int sh) {
        // Rectangles with zero or negative width or height are ignored.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        if ((solidCount + 1) * 4 > solids.length) {
            solids = Arrays.copyOf(solids, solids.length * 2);
        }
        int i = solidCount * 4;
        solids[i] = sx;
        solids[i + 1] = sy;
        solids[i + 2] = sx + sw;
        solids[i + 3] = sy + sh;
        solidCount++;
    }

    // -------------------------------------------------- simulacion

    private void step(float dt) {
        // Velocity is updated before position (semi-implicit Euler).
        vy += GRAVITY * height * dt;
        x += vx * dt;
        y += vy * dt;
        if (resolve(true)) {
            // en contacto: el roce frena la velocidad
            float k = (float) Math.exp(-dt * ROLL_DRAG);
            vx *= k;
            vy *= k;
        } else {
            spin *= (float) Math.exp(-dt * AIR_SPIN_DRAG); // en el aire la rotacion dura
        }
        angle += spin * dt;
        // Wraps the angle after it passes a full turn, keeping it small for float precision.
        if (angle > Math.PI * 2 || angle < -Math.PI * 2) {
            angle %= (float) (Math.PI * 2);
        }
    }

    /**
     * Saca la bola de los bordes y de los widgets solidos que cubre; con
     * bounce tambien rebota y aplica el roce. Devuelve si hubo contacto.
     */
    private boolean resolve(boolean bounce) {
        boolean touched = false;
        // Widgets are resolved before walls, so a widget push that leaves the screen is corrected
        // by the wall checks after it.
        for (int i = 0; i < solidCount; i++) {
            int o = i * 4;
            touched |= hitRect(solids[o], solids[o + 1], solids[o + 2], solids[o + 3], bounce);
        }
        if (x < r) {
            touched |= contact(r - x, 1, 0, BOUNCE_WALL, bounce);
        }
        if (x > width - r) {
            touched |= contact(x - (width - r), -1, 0, BOUNCE_WALL, bounce);
        }
        if (y < r) {
            touched |= contact(r - y, 0, 1, BOUNCE_WALL, bounce);
        }
        if (y > height - r) {
            touched |= contact(y - (height - r), 0, -1, BOUNCE_WALL, bounce);
        }
        return touched;
    }

    private boolean hitRect(float x0, float y0, float x1, float y1, boolean bounce) {
        float nx;
        float ny;
        float pen;
        // With the centre inside the rectangle, the ball exits through the nearest side; on ties
        // top wins, then bottom, then left. pen adds r so the whole disc clears the edge.
        if (x >= x0 && x <= x1 && y >= y0 && y <= y1) {
            // Centro dentro: sacar por el lado mas cercano.
            float left = x - x0;
            float right = x1 - x;
            float top = y - y0;
            float bottom = y1 - y;
            float min = Math.min(Math.min(left, right), Math.min(top, bottom));
            if (min == top) {
                nx = 0;
                ny = -1;
            } else if (min == bottom) {
                nx = 0;
                ny = 1;
            } else if (min == left) {
                nx = -1;
                ny = 0;
            } else {
                nx = 1;
                ny = 0;
            }
            pen = min + r;
        } else {
            // Otherwise the nearest point of the rectangle is found; overlap exists only if it
            // lies closer than r, and d is then nonzero because the centre is outside.
            float dx = x - clamp(x, x0, x1);
            float dy = y - clamp(y, y0, y1);
            float d2 = dx * dx + dy * dy;
            if (d2 >= r * r) {
                return false;
            }
            float d = (float) Math.sqrt(d2);
            nx = dx / d;
            ny = dy / d;
            pen = r - d;
        }
        return contact(pen, nx, ny, BOUNCE_BUTTON, bounce);
    }

    /**
     * Contacto contra superficie quieta (nx,ny hacia la bola): sale por la
     * normal, rebota con factor restitution y el roce acerca el giro a la
     * velocidad tangencial.
     */
    private boolean contact(float pen, float nx, float ny, float restitution, boolean bounce) {
        // The position is always corrected, even when bounce is false.
        x += nx * pen;
        y += ny * pen;
        if (!bounce) {
            return true;
        }
        float vn = vx * nx + vy * ny; // componente normal (positiva = alejandose)
        // Reflects only motion into the surface. With restitution 0.5, vn = -200 leaves at 100,
        // but vn = -60 gives 30, below REST_SPEED, so the normal motion just stops.
        if (vn < 0) {
            float out = -vn * restitution;
            if (out < REST_SPEED) {
                out = 0;
            }
            vx += (out - vn) * nx;
            vy += (out - vn) * ny;
        }
        float tx = -ny;                           // tangente
        float ty = nx;
        float vt = vx * tx + vy * ty;
        // Slip is tangential speed minus rim speed. Each contact moves spin a quarter of the way
        // toward rolling and removes 5% of the slip from linear velocity.
        float slip = vt - spin * r;               // deslizamiento en el punto de contacto
        spin += slip * 0.25f / r;                 // traccion
        vx -= slip * 0.05f * tx;                  // el suelo devuelve algo
        vy -= slip * 0.05f * ty;
        return true;
    }

    private static float clamp(float v, float lo, float hi) {
        // Checks lo first, so when lo exceeds hi the result is lo for v below lo and hi otherwise.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
