/*
 * Simulates one moving figure on a fixed-point grid with 4 fractional bits, driven by a state
 * number that setState enters and tick advances once per frame. State 4 parks it at the start, 0
 * speeds it leftward from the start point, 3 changes both speeds by a fixed amount each tick, 1
 * applies steering and gravity between two side walls, and 2 changes vertical speed by ropePull.
 * Position, speeds, screen position and the state itself are static fields, so every Hero instance
 * reads and writes one shared copy. applyEvent, checkCrash, collect, penalize and adjustHealth
 * change speeds, flags, score and an energy value kept within 0..50.
 */
import java.util.Random;

public final class Hero {

    /**
     * Threshold that checkCrash compares speedY against on level 9.
     */
    public static int landingSpeed = 120;
    public static int dropVelocity = 0;
    public static int speedX = 0;
    public static int screenX = 0;
    public static int screenY = 0;
    /**
     * Copy of posX, set in states 0 and 4 and shifted by dropVelocity in state 3; getFixedX
     * returns it in pixels.
     */
    public static int fixedX;
    public static int fixedY;
    /**
     * Written by setState, and directly by tick's state 0; static, so one value serves all
     * instances.
     */
    public static int state = 0;
    public static int speedY = 0;
    // Sine values scaled to -100..100, one full period over 100 steps.
    public int[] sineTable = {-100, -99, -99, -98, -96, -95, -92, -90, -87, -84, -80, -77, -72, -68, -63, -58, -53, -48, -42, -36, -30, -24, -18, -12, -6, 0, 6, 12, 18, 24, 30, 36, 42, 48, 53, 58, 63, 68, 72, 77, 80, 84, 87, 90, 92, 95, 96, 98, 99, 99, 100, 99, 99, 98, 96, 95, 92, 90, 87, 84, 80, 77, 72, 68, 63, 58, 53, 48, 42, 36, 30, 24, 18, 12, 6, 0, -6, -12, -18, -24, -30, -36, -42, -48, -53, -58, -63, -68, -72, -77, -80, -84, -87, -90, -92, -95, -96, -98, -99, -99, -100};
    /**
     * 128 * 8 / 10 = 102 pixels: the right wall in state 1, and the x below which states 0 and 3
     * move on.
     */
    public final int maxX;
    /**
     * -128 * 3 / 10 = -38 pixels, the left wall in state 1.
     */
    public final int minX;
    /**
     * Holds setTarget's targetY; getTiltAngle measures the screen y against it.
     */
    public int target;
    public int energy;
    public int score;
    /**
     * Set to 10 by a successful collect and counted down by tick; getFrame reads its parity.
     */
    public int cooldown;
    public boolean crashed;
    /**
     * Receives updateJitter's result, which is 0, before state 1 adds it to speedX.
     */
    public int accelY;
    public int ropePull;
    public int timer;
    /**
     * Set to +100, -100 or 0 by the steer methods; one state-1 tick of steering alone exceeds the
     * ±65 clamp.
     */
    private int steerForce;
    private int width;
    private int height;
    private int groundY;
    private int startX;
    private int startY;
    private int posX;
    private int ceiling;
    private int posY;
    private int gravity;
    private int ropeForce;
    private int runAccel;
    private int drag;
    private int fallAccel;
    private int startVelocity;
    private int[] scoreTable;
    private int[] damageTable;
    private int jitter;
    private int jitterLimit;
    private int phase;
    private Random rng;
    public boolean dead;

    public Hero() {
        this.width = 128;
        this.height = 128;
        this.steerForce = 0;
        this.dead = false;
        this.runAccel = 2;
        this.drag = -10;
        // 128 / 3 = 42 pixels; in state 3 a pixel y beyond this switches to state 1.
        this.groundY = this.height / 3;
        // In fixed point: 6144 >> 4 = 384 pixels.
        this.startX = 6144;
        this.startY = 0;
        this.timer = 0;
        this.posX = 0;
        this.maxX = this.width * 8 / 10;
        this.minX = -this.width * 3 / 10;
        this.ceiling = this.width * 4 / 5;
        this.posY = 0;
        this.jitter = 25;
        this.gravity = 5;
        this.ropeForce = -5;
        this.fallAccel = 5;
        this.startVelocity = -80;
        this.score = 0;
        this.cooldown = 0;
        // Indexed by item - 25, so collect accepts items 25..34.
        this.scoreTable = new int[]{0, 0, 50, 70, 100, 100, 1000, 1000, 1000, 0};
        this.energy = 50;
        // Indexed by item - 25 like scoreTable; item 30 restores 10 energy.
        this.damageTable = new int[]{-2, -2, -10, -2, -2, 10, 0, -2, -2, -2};
        this.jitterLimit = 40;
        this.crashed = false;
        this.phase = 0;
        this.rng = new Random();
        // Enters state 4, placing the figure at the start with zero speeds.
        this.setState(4);
    }

    /**
     * targetX is not used; state 0 puts the position back at the start and zeroes both speeds.
     */
    public final void setTarget(int targetX, int targetY) {
        this.target = targetY;
        this.setState(0);
    }

    public final void openRope() {
        this.setState(2);
    }

    public final void steerRight(boolean enabled) {
        if (enabled) {
            this.steerForce = 100;
        } else {
            this.steerForce = 0;
        }
    }

    public final void steerLeft(boolean enabled) {
        if (enabled) {
            this.steerForce = -100;
        } else {
            this.steerForce = 0;
        }
    }

    private int getWindBias() {
        return 0;
    }

    private int updateJitter() {
        // randomInt(11) is in -10..10, so jitter drifts by up to 10 per call and stays in 0..99: 5
        // + (-10) = -5, -5 % 100 = -5, and abs gives 5.
        this.jitter = Math.abs((this.jitter + this.randomInt(11)) % 100);
        return 0;
    }

    public final void resetVelocity() {
        this.speedY = -80;
    }

    public final void applyEvent(int event) {
        switch (event) {
            case 0:
                return;
            case 1:
            case 4:
            case 1001:
                this.speedX = 75;
                // Keeps a quarter of the vertical speed, pointed upward: speedY 80 or -80 both
                // become -20.
                this.speedY = -Math.abs(this.speedY) / 4;
                this.adjustHealth(-1);
                return;
            case 2:
            case 7:
            case 10:
                this.speedX = 75;
                this.adjustHealth(-1);
                return;
            case 9:
            case 1003:
            case 1008:
                this.speedX = 75;
                this.speedY = Math.abs(this.speedY) / 4;
                this.adjustHealth(-1);
                return;
            case 11:
            case 23:
            case 1005:
                // Upward bounce costing 5 energy: speedY 100 becomes -50 - 20 = -70.
                this.speedY = -Math.abs(this.speedY) / 2 - 20;
                this.adjustHealth(-5);
                return;
            case 12:
            case 24:
            case 1009:
                // Keeps half the vertical speed, pointed downward.
                this.speedY = Math.abs(this.speedY) / 2;
                this.adjustHealth(-1);
                return;
            case 13:
            case 16:
            case 1006:
                this.speedX = -75;
                this.speedY = -Math.abs(this.speedY) / 4;
                this.adjustHealth(-1);
                return;
            case 14:
            case 19:
            case 22:
                this.speedX = -75;
                this.adjustHealth(-1);
                return;
            case 21:
            case 1010:
            case 1012:
                this.speedX = -75;
                this.speedY = Math.abs(this.speedY) / 4;
                this.adjustHealth(-1);
                return;
            default:
                return;
        }
    }

    public final int getSpeedX() {
        return this.speedX;
    }

    public final int getScreenX() {
        return this.screenX;
    }

    public final int getScreenY() {
        return this.screenY;
    }

    public final int getFixedX() {
        // Drops the 4 fractional bits to give pixels.
        return this.fixedX >> 4;
    }

    public final int getFixedY() {
        return this.fixedY >> 4;
    }

    // Positions are kept in fixed point with 4 fractional bits.
    public final void tick() {
        // The cooldown counts down to 0 on every tick, whatever the state.
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        switch (state) {
            case 0:
                this.fixedX = this.posX;
                this.fixedY = this.posY;
                this.accelY = this.updateJitter();
                this.speedX -= this.runAccel;
                // Clamp to [-135, 0]; at 2 per tick the cap is hit after 68 ticks.
                this.speedX = Math.max(Math.min(0, this.speedX), -135);
                this.posX += this.speedX;
                // state is assigned directly here, so setState's state-3 entry (speedY =
                // startVelocity) does not run.
                if (this.posX >> 4 < this.maxX) {
                    state = 3;
                }

                this.screenX = this.posX >> 4;
                this.screenY = this.posY >> 4;
                break;
            case 1:
                if (!this.crashed) {
                    --this.timer;
                    this.accelY = this.updateJitter();
                    this.speedX += this.steerForce;
                    this.speedX += (this.getWindBias() >> 3) + this.accelY;
                    // Horizontal speed is held to ±65 and vertical to -100..150, in fixed-point
                    // units per tick.
                    this.speedX = Math.max(Math.min(65, this.speedX), -65);
                    this.speedY += this.gravity;
                    this.speedY = Math.max(Math.min(150, this.speedY), -100);
                    this.posY += this.speedY;
                    this.posX += this.speedX;
                    if (this.posX >> 4 > this.maxX) {
                        // Hitting a wall pins the position to it and sends the figure back at full
                        // horizontal speed.
                        this.posX = this.maxX << 4;
                        this.speedX = -65;
                        if (this.speedY > 50) {
                            // gravity * 5 / 4 is 25 / 4 = 6, taken off once per wall hit while
                            // falling faster than 50.
                            this.speedY -= this.gravity * 5 / 4;
                        }
                    }

                    if (this.posX >> 4 < this.minX) {
                        this.posX = this.minX << 4;
                        this.speedX = 65;
                        if (this.speedY > 50) {
                            this.speedY -= this.gravity * 5 / 4;
                        }
                    }

                    this.screenX = this.posX >> 4;
                    this.screenY = this.posY >> 4;
                }
                break;
            case 2:
                if (!this.crashed) {
                    // ropePull is ropeForce (-5) after setState(2), so speedY drops by 5 per tick
                    // down to -200.
                    this.speedY += this.ropePull;
                    this.speedY = Math.max(Math.min(200, this.speedY), -200);
                }

                // Position keeps moving with the last speedY even after a crash.
                this.posY += this.speedY;
                this.screenY = this.posY >> 4;
                // Each upward tick with energy left costs 1 energy and adds 10 score.
                if (this.speedY < 0 && this.energy > 0) {
                    this.adjustHealth(-1);
                    this.score += 10;
                }
                break;
            case 3:
                ++this.phase;
                // drag is -10, so this adds 10; the min clamp keeps dropVelocity at or below 0,
                // and from 0 it stays 0.
                this.dropVelocity -= this.drag;
                this.dropVelocity = Math.min(0, this.dropVelocity);
                this.fixedX += this.dropVelocity;
                this.speedY += this.fallAccel;
                // Either check calls setState(1), yet the rest of this case still moves the figure
                // on this tick.
                if (this.posX >> 4 < this.maxX) {
                    this.setState(1);
                }

                if (this.posY >> 4 > this.groundY) {
                    this.setState(1);
                }

                ++this.speedX;
                this.posY += this.speedY;
                this.posX += this.speedX;
                this.screenX = this.posX >> 4;
                this.screenY = this.posY >> 4;
                break;
            case 4:
                this.screenX = this.posX >> 4;
                this.screenY = this.posY >> 4;
                this.fixedX = this.posX;
                this.fixedY = this.posY;
                break;
            default:
                break;
        }

    }

    /**
     * Runs the entry actions of newState, then stores it; any other number is stored with no entry
     * action.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                this.posY = this.startY;
                this.posX = this.startX;
                this.speedX = 0;
                this.speedY = 0;
                break;
            case 1:
                // Clears the state-3 drift and restarts jitter at its initial 25.
                this.dropVelocity = 0;
                this.jitter = 25;
                this.screenY = 0;
                break;
            case 2:
                this.ropePull = this.ropeForce;
                break;
            case 3:
                this.speedY = this.startVelocity;
                break;
            case 4:
                this.steerForce = 0;
                this.posY = this.startY;
                this.posX = this.startX;
                this.speedX = 0;
                this.speedY = 0;
                this.fixedX = this.posX;
                this.fixedY = this.posY;
                this.dropVelocity = 0;
                break;
            default:
                break;
        }

        state = newState;
    }

    /**
     * Returns false with no change once crashed or dead is set. On level 9 a speedY above
     * landingSpeed (120) sets crashed and returns true, and any lower speed sets dead and returns
     * false; on other levels it sets crashed and returns true. Each of these paths zeroes speedY.
     */
    public final boolean checkCrash() {
        if (!this.crashed && !this.dead) {
            if (DesertGame.instance.levelId == 9) {
                if (this.speedY > landingSpeed) {
                    this.speedY = 0;
                    this.crashed = true;
                    return true;
                }

                this.speedY = 0;
                this.dead = true;
                if (DesertGame.instance.levelId == 9) {
                    return false;
                }
            }

            if (DesertGame.instance.levelId != 9) {
                this.speedY = 0;
                this.crashed = true;
                return true;
            }
        }

        return false;
    }

    public final int getTiltAngle() {
        // Maps the vertical distance to target onto an angle around 108: a distance of 170 gives
        // 17000 << 4 = 272000, / 1700 = 160, >> 4 = 10, so 98.
        return 108 - (((this.target - this.getScreenY()) * 100 << 4) / 1700 >> 4);
    }

    public final int sineAt(int angle) {
        // Folds angles from -100 up into 0..100; the table has 101 entries, so index 100 is valid.
        // E.g. -25 gives entry 75 (0) and 150 gives entry 50 (100).
        if (angle < 0) {
            angle = 100 + angle;
        }

        if (angle > 100) {
            angle %= 100;
        }

        return this.sineTable[angle];
    }

    public final int getFrame() {
        // Alternates 0 and 1 while cooldown counts down, and is 0 once it reaches 0.
        return this.cooldown % 2;
    }

    public final int collect(int item) {
        // Only in states 1 or 3, except item 33, which always counts; the result is the points
        // added, e.g. item 31 adds scoreTable[6] = 1000.
        if (state == 1 || state == 3 || item == 33) {
            this.cooldown = 10;
            this.score += this.scoreTable[item - 25];
            return this.scoreTable[item - 25];
        } else {
            return 0;
        }
    }

    public final void penalize(int item) {
        this.adjustHealth(this.damageTable[item - 25]);
    }

    public final void adjustHealth(int amount) {
        this.energy += amount;
        // Clamps energy to 0..50.
        this.energy = Math.max(0, Math.min(50, this.energy));
    }

    public final void reset() {
        // The flags, score and energy are restored separately, since setState(4) resets only
        // motion.
        this.setState(4);
        this.crashed = false;
        this.dead = false;
        this.score = 0;
        this.energy = 50;
    }

    private int randomInt(int bound) {
        // Halving before the remainder keeps the sign, so the result lies in -(bound-1)..bound-1,
        // e.g. -10..10 for 11.
        return (this.rng.nextInt() >> 1) % bound;
    }
}
