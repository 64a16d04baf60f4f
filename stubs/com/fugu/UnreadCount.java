// Stand-in for the chat service's UnreadCount callback (com.fugu): tells how many chat messages are unread.
package com.fugu;

public interface UnreadCount {

    void count(int count);
}
