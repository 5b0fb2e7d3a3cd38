/*
 * Wraps an array-backed Netty ChannelBuffer, exposing its backing array, absolute scan position
 * and absolute limit to a decoder that reads bytes directly.
 */
package com.sollavik.focus.common.webserver;

import lombok.SneakyThrows;

import org.jboss.netty.buffer.ChannelBuffer;

class IppBuffer
{
   ChannelBuffer buffer;
   byte[] array;

   int startIndex;
   int position;

   int baseIndex;
   int limitIndex;

   @SneakyThrows
   IppBuffer( ChannelBuffer buffer )
   {
      // Buffers without a backing array are rejected with the decoder's exception.
      if( buffer.hasArray() )
      {
         this.buffer = buffer;

         this.array = buffer.array();
         this.startIndex = buffer.readerIndex();
         this.position = this.startIndex + buffer.arrayOffset();
         this.baseIndex = this.position;
         this.limitIndex = buffer.arrayOffset() + buffer.writerIndex();
      }
      else
      {
         throw new IppRequestDecoder4.SeekAheadNoBackArrayException();
      }
   }

}
