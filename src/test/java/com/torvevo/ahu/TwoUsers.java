package com.torvevo.ahu;

import org.junit.Before;

/** Tests between two users' MainActivity, friends with each other's conversation open. */
abstract class TwoUsers {
    MainActivity alice;
    MainActivity bob;

    @Before
    public void setUp() throws Exception {
        MainActivity[] pair = ChatTest.pair();
        alice = pair[0];
        bob = pair[1];
    }
}
