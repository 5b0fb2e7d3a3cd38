/*
 * Wraps an array-backed Netty ChannelBuffer so a decoder can scan its backing array directly,
 * tracking an absolute array position and mapping it back to a reader index.
 */
package com.sollavik.focus.common.webserver;

import lombok.SneakyThrows;

import org.jboss.netty.buffer.ChannelBuffer;

class FapiBuffer
{
    ChannelBuffer buffer;
    byte[] array;

    int startIndex;
    int position;

    int baseIndex;
    int limitIndex;

    @SneakyThrows
    FapiBuffer(ChannelBuffer buffer)
    {
        if (buffer.hasArray())
        {
            this.buffer = buffer;

            this.array = buffer.array();
            this.startIndex = buffer.readerIndex();
            // Example: arrayOffset 10 and readerIndex 4 give position and baseIndex 14.
            this.position = this.startIndex + buffer.arrayOffset();
            this.baseIndex = this.position;
            this.limitIndex = buffer.arrayOffset() + buffer.writerIndex();
        }
        else
        {
            throw new FapiRequestDecoder4.SeekAheadNoBackArrayException();
        }
    }

    void unread(int count)
    {
        position -= count;
        // Computed before baseIndex moves; from position 20, unread(3) gives position 17 and
        // reader index 17-14+4=7.
        startIndex = toReaderIndex(position);
        baseIndex = position;
        buffer.readerIndex(startIndex);
    }

    int toReaderIndex(int index)
    {
        return index - baseIndex + startIndex;
    }

}
