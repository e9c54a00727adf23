/*
 * Plain holder of three byte arrays and five integer fields, with no behaviour.
 */
package hob.rdp;

class PacketBuffer2 {
  byte[] header;
  byte[] payload;
  byte[] checksum;
  int readPos;
  int writePos;
  int offset;
  int length;
}
