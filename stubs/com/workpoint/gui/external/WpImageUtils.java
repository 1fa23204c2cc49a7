// Stand-in for the workflow engine's client library (com.workpoint.gui.external.WpImageUtils): draws
// a job as an image: one box per activity, in order, grey before it starts, orange while its work
// item waits, green once done.
package com.workpoint.gui.external;

import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.util.TableID;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Paints the job at least 16 by 16 pixels, one row per node by integer division, so a height of
 * 100 over 3 nodes gives rows of 33, and encodes it with ImageIO.
 */
public class WpImageUtils
{
    public static ByteArrayOutputStream createJobImage(ClientContext context, TableID jobID, String imageType, int width, int height) throws WorkPointEJBException, IOException
    {
        Job job = Job.queryByID(context, jobID, true);
        if (job == null)
            throw new WorkPointEJBException("No job " + jobID);
        width = Math.max(width, 16);
        height = Math.max(height, 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        List<JobNodeData> nodes = job.getNodeList();
        int row = height / Math.max(nodes.size(), 1);
        for (int i = 0; i < nodes.size(); i++)
        {
            ActivityInstData activity = nodes.get(i).getActivity();
            WorkItemData item = activity.getWorkItem(activity.getWorkItemIteration());
            g.setColor(item == null ? Color.LIGHT_GRAY : item.isPending() ? Color.ORANGE : Color.GREEN);
            g.fillRect(4, i * row + 2, width - 8, row - 4);
            g.setColor(Color.BLACK);
            g.drawRect(4, i * row + 2, width - 8, row - 4);
            g.drawString(String.valueOf(activity.getName()), 8, i * row + row / 2 + 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, imageType, out))
            throw new IOException("No image writer for " + imageType);
        return out;
    }
}
