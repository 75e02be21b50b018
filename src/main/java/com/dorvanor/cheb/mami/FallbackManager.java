/*
 * Keeps one static slot per fallback network, a shared fallback position and a search bound of 9.
 * On a fallback request it walks positions from one past the current one, looking for a network to
 * show inside a child of the given view. The dispatch methods forward create, destroy and pause to
 * each network slot that is not null, in slot order. All state is static, so every instance and
 * caller shares the same position and networks; resetFallback returns the position to 0 so the
 * walk starts over.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackListener {
    /**
     * Shared by all instances; each onFallback with a non-null view raises it by one, and
     * resetFallback sets it back to 0.
     */
    private static int currentFallbackIndex = 0;

    /**
     * Final and false, like verboseLogging; with it false, maxFallbackIndex is 9 and the search
     * loop in onFallback never selects a network.
     */
    private static final boolean debugMode = false;

    private static final boolean verboseLogging = false;

    /**
     * Each network slot starts null; onFallback creates the seventh slot's network on first
     * selection, and the dispatch methods skip any slot still null.
     */
    private static TenthFallbackNetwork tenthNetwork;

    private static FirstFallbackNetwork firstNetwork;

    private static SecondFallbackNetwork secondNetwork;

    private static ThirdFallbackNetwork thirdNetwork;

    private static FourthFallbackNetwork fourthNetwork;

    private static NoopFallbackA fifthNetwork;

    private static SixthFallbackNetwork sixthNetwork;

    private static LeadBoltFallback leadBoltNetwork;

    private static EighthFallbackNetwork eighthNetwork;

    private static NoopFallbackD ninthNetwork;

    private static NoopFallbackE eleventhNetwork;

    private static TwelfthFallbackNetwork twelfthNetwork;

    private static NoopFallbackC thirteenthNetwork;

    private static NoopFallbackB fourteenthNetwork;

    private static FifteenthFallbackNetwork fifteenthNetwork;

    /**
     * Thirty integer slots set in the static initializer: all start at -1 except networkIndex7,
     * which starts at 0.
     */
    private static int networkIndex1;
    private static int networkIndex2;
    private static int networkIndex3;
    private static int networkIndex4;
    private static int networkIndex5;
    private static int networkIndex6;
    private static int networkIndex7;
    private static int networkIndex8;
    private static int networkIndex9;
    private static int networkIndex10;
    private static int networkIndex11;
    private static int networkIndex12;
    private static int networkIndex13;
    private static int networkIndex14;
    private static int networkIndex15;
    private static int networkIndex16;
    private static int networkIndex17;
    private static int networkIndex18;
    private static int networkIndex19;
    private static int networkIndex20;
    private static int networkIndex21;
    private static int networkIndex22;
    private static int networkIndex23;
    private static int networkIndex24;
    private static int networkIndex25;
    private static int networkIndex26;
    private static int networkIndex27;
    private static int networkIndex28;
    private static int networkIndex29;
    private static int networkIndex30;
    private static boolean networkFlag;

    /**
     * Fixed when the class loads; the static initializer below shows how it comes to 9.
     */
    private static final int maxFallbackIndex;

    static {
        // i stays 0, so max is 0 when debugMode is false and 1 when it is true; Math.max with 9
        // gives 9 in both cases.
        int i = 0;
        networkIndex1 = -1;
        networkIndex2 = -1;
        networkIndex3 = -1;
        networkIndex4 = -1;
        networkIndex5 = -1;
        networkIndex6 = -1;
        networkIndex7 = 0;
        networkIndex8 = -1;
        networkIndex9 = -1;
        networkIndex10 = -1;
        networkIndex11 = -1;
        networkIndex12 = -1;
        networkIndex13 = -1;
        networkIndex14 = -1;
        networkIndex15 = -1;
        networkIndex16 = -1;
        networkIndex17 = -1;
        networkIndex18 = -1;
        networkIndex19 = -1;
        networkIndex20 = -1;
        networkIndex21 = -1;
        networkIndex22 = -1;
        networkIndex23 = -1;
        networkIndex24 = -1;
        networkIndex25 = -1;
        networkIndex26 = -1;
        networkIndex27 = -1;
        networkIndex28 = -1;
        networkIndex29 = -1;
        networkIndex30 = -1;
        networkFlag = false;
        int max = debugMode ? 1 : i;
        maxFallbackIndex = Math.max(max, 9);
    }

    @Override
    public final void onFallback(Activity activity, View view) {
        // A null view leaves nowhere to place a fallback, so the call does nothing and the
        // position does not advance.
        if (view != null) {
            // The position advances before the search, so repeated calls move forward: from 0 the
            // first call stores 1, the second 2.
            int i = currentFallbackIndex + 1;
            int i2 = i;
            // Stored at once, so the position advances even when no network is found.
            currentFallbackIndex = i2;
            FallbackNetwork network = null;
            // The loop ends when i2 passes maxFallbackIndex or a network is picked. With debugMode
            // false every pass takes the increment branch, so from a start of 1, i2 runs to 10 and
            // the loop exits with network still null.
            while (true) {
                // The bound is inclusive: i2 equal to 9 is still tested, and 10 ends the search.
                if (i2 > maxFallbackIndex) {
                    break;
                } else if (!debugMode || i2 != -1) {
                    i2++;
                } else {
                    // Picking a network needs debugMode true and i2 equal to -1. That position is
                    // stored and the seventh slot's network is created lazily, then reused on
                    // later picks.
                    currentFallbackIndex = i2;
                    if (leadBoltNetwork == null) {
                        leadBoltNetwork = new LeadBoltFallback();
                    }
                    network = leadBoltNetwork;
                    break;
                }
            }
            // The network's listener is set to this manager, and it is marked as used for
            // fallback, before it is shown.
            if (network != null) {
                network.listener = this;
                network.usedAsFallback = true;
            }
            if (network != null) {
                // The target is looked up by the network's own id inside the given view. If
                // nothing matches, nothing is shown, and the result of showInView is not checked.
                View fallbackView = view.findViewById(network.getViewId());
                if (fallbackView != null) {
                    network.showInView(activity, fallbackView);
                }
            }
        }
    }

    @Override
    public final void resetFallback() {
        // Restores the starting position so the next onFallback searches again from 1.
        currentFallbackIndex = 0;
    }

    /**
     * Empty body: calling it changes no network slot and no position.
     */
    static void releaseNetworks() {
    }

    /**
     * Forwards onCreate to each non-null slot in numeric order, first to fifteenth, with the
     * seventh slot in its place; slots never created receive no call.
     */
    static void dispatchCreate(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onCreate(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onCreate(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onCreate(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onCreate(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onCreate(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onCreate(activity);
        }
        // The seventh slot is the only one the code in this class assigns, in onFallback.
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onCreate(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onCreate(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onCreate(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onCreate(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onCreate(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onCreate(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onCreate(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onCreate(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onCreate(activity);
        }
    }

    /**
     * Uses the same slot order as dispatchCreate, passing onDestroy. No slot is cleared
     * afterwards, so a network stays set for later dispatches.
     */
    static void dispatchDestroy(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onDestroy(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onDestroy(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onDestroy(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onDestroy(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onDestroy(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onDestroy(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onDestroy(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onDestroy(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onDestroy(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onDestroy(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onDestroy(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onDestroy(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onDestroy(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onDestroy(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onDestroy(activity);
        }
    }

    /**
     * Same order and null checks as the other dispatch methods, passing onPause.
     */
    static void dispatchPause(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onPause(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onPause(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onPause(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onPause(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onPause(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onPause(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onPause(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onPause(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onPause(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onPause(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onPause(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onPause(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onPause(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onPause(activity);
        }
    }

    /**
     * Each branch only reads a non-null slot into a local variable; no method is called and no
     * field changes.
     */
    static void verifyNetworks() {
        if (firstNetwork != null) {
            FirstFallbackNetwork that = firstNetwork;
        }
        if (secondNetwork != null) {
            SecondFallbackNetwork that2 = secondNetwork;
        }
        if (thirdNetwork != null) {
            ThirdFallbackNetwork that3 = thirdNetwork;
        }
        if (fourthNetwork != null) {
            FourthFallbackNetwork that4 = fourthNetwork;
        }
        if (fifthNetwork != null) {
            NoopFallbackA that5 = fifthNetwork;
        }
        if (sixthNetwork != null) {
            SixthFallbackNetwork that6 = sixthNetwork;
        }
        if (leadBoltNetwork != null) {
            LeadBoltFallback that7 = leadBoltNetwork;
        }
        if (eighthNetwork != null) {
            EighthFallbackNetwork that8 = eighthNetwork;
        }
        if (ninthNetwork != null) {
            NoopFallbackD that9 = ninthNetwork;
        }
        if (tenthNetwork != null) {
            TenthFallbackNetwork that10 = tenthNetwork;
        }
        if (eleventhNetwork != null) {
            NoopFallbackE that11 = eleventhNetwork;
        }
        if (twelfthNetwork != null) {
            TwelfthFallbackNetwork that12 = twelfthNetwork;
        }
        if (thirteenthNetwork != null) {
            NoopFallbackC that13 = thirteenthNetwork;
        }
        if (fourteenthNetwork != null) {
            NoopFallbackB that14 = fourteenthNetwork;
        }
        if (fifteenthNetwork != null) {
            FifteenthFallbackNetwork that15 = fifteenthNetwork;
        }
    }

    /**
     * Identical in effect to verifyNetworks: it reads each non-null slot into a local and changes
     * nothing.
     */
    static void verifyNetworksOnStart() {
        if (firstNetwork != null) {
            FirstFallbackNetwork that = firstNetwork;
        }
        if (secondNetwork != null) {
            SecondFallbackNetwork that2 = secondNetwork;
        }
        if (thirdNetwork != null) {
            ThirdFallbackNetwork that3 = thirdNetwork;
        }
        if (fourthNetwork != null) {
            FourthFallbackNetwork that4 = fourthNetwork;
        }
        if (fifthNetwork != null) {
            NoopFallbackA that5 = fifthNetwork;
        }
        if (sixthNetwork != null) {
            SixthFallbackNetwork that6 = sixthNetwork;
        }
        if (leadBoltNetwork != null) {
            LeadBoltFallback that7 = leadBoltNetwork;
        }
        if (eighthNetwork != null) {
            EighthFallbackNetwork that8 = eighthNetwork;
        }
        if (ninthNetwork != null) {
            NoopFallbackD that9 = ninthNetwork;
        }
        if (tenthNetwork != null) {
            TenthFallbackNetwork that10 = tenthNetwork;
        }
        if (eleventhNetwork != null) {
            NoopFallbackE that11 = eleventhNetwork;
        }
        if (twelfthNetwork != null) {
            TwelfthFallbackNetwork that12 = twelfthNetwork;
        }
        if (thirteenthNetwork != null) {
            NoopFallbackC that13 = thirteenthNetwork;
        }
        if (fourteenthNetwork != null) {
            NoopFallbackB that14 = fourteenthNetwork;
        }
        if (fifteenthNetwork != null) {
            FifteenthFallbackNetwork that15 = fifteenthNetwork;
        }
    }
}
