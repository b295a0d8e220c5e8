/*
 * Keeps a byte payload gzip-compressed in a Short array, one value per compressed byte, with the
 * uncompressed length in Laenge. setData fills both fields. getData reads them back and uses
 * Laenge to size its output, so both fields must come from the same setData call. createFromFile
 * reads a file's bytes and runs them through setData.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@Collection(value="BinaerDatens")
@Id(value="BinaerDatenId")
public class BinaerDaten extends Model {
	private static final long serialVersionUID = 8722900217597709194L;
	public Integer BinaerDatenId;
	public Short[] CompressedData;
	public Long Laenge;

    public void setData(byte[] data) throws IOException {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        GZIPOutputStream stream = new GZIPOutputStream(boas);
        stream.write(data);
        // Closing finishes the gzip stream and writes its trailer, so boas holds the complete
        // compressed data only after this call.
        stream.close();

        byte[] bytes = boas.toByteArray();
        CompressedData = new Short[bytes.length];
        // Masking keeps each value in 0..255, so byte -1 is stored as 255.
        for (int i = 0; i < bytes.length; i++)
            CompressedData[i] = (short)(bytes[i] & 0xff);

        // getData needs this uncompressed size to allocate its buffer.
        Laenge = (long)data.length;
    }

    public byte[] getData() throws IOException {
        // Without compressed data the result is an empty array, whatever Laenge holds.
        if (CompressedData == null || CompressedData.length == 0)
            return new byte[0];

        byte[] compressedData = new byte[CompressedData.length];
        // The cast back to byte undoes the masking, so 255 becomes -1 again.
        for (int i = 0; i < CompressedData.length; i++)
            compressedData[i] = (byte)(short)CompressedData[i];

        ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
        GZIPInputStream stream = new GZIPInputStream(bis);

        byte[] data = new byte[Laenge.intValue()];
        // a single read may return only part of the decompressed data
        int offset = 0;
        while (offset < data.length) {
            int read = stream.read(data, offset, data.length - offset);
            // If the stream ends early, the loop stops and the rest of data stays zero.
            if (read < 0)
                break;
            offset += read;
        }
        return data;
    }

    public static BinaerDaten createFromFile(File file)
    {
        if (!file.exists())
            return null;

        try {
            // ISO-8859-1 maps each byte to the char of the same value 0..255, so the cast below
            // restores the bytes. Any exception is printed and gives null, as a missing file does.
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "ISO-8859-1");

            int filesize = (int)file.length();
            char[] chars = new char[filesize];
            reader.read(chars, 0, filesize);
            reader.close();

            byte[] bytes = new byte[filesize];
            for (int i = 0; i < filesize; i++)
                bytes[i] = (byte)chars[i];

            BinaerDaten bd = new BinaerDaten();
            bd.setData(bytes);
            return bd;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }


}
