/*
 * Stands in for the HBase cluster that datamaster.utils.hbase (HBaseClient, ImportHbase,
 * ExportHbase, ImportHbaseDM2) reaches through a ZooKeeper quorum. It is HBase itself: the mini
 * cluster of org.apache.hbase (HBaseTestingUtility), one master and one region server on the local
 * file system, with ZooKeeper on 127.0.0.1:2181 (HBaseClient always uses client port 2181).
 * Settings: -Dhbase.host (default 127.0.0.1), -Dhbase.zk.port (default 2181), -Dhbase.data (folder
 * for the data, default target/hbase-data), -Dhbase.ns (namespaces to create, comma separated,
 * default dm; the jobs build their tables inside a namespace but never create it). Runs until
 * stopped (Ctrl+C).
 */
package stubs.hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.StartMiniClusterOption;

public class HBaseHost {

    public static void main(String[] args) {
        try {
            String host = System.getProperty("hbase.host", "127.0.0.1");
            int port = Integer.getInteger("hbase.zk.port", 2181);
            System.setProperty("test.build.data.basedirectory", System.getProperty("hbase.data", "target/hbase-data"));
            Configuration conf = HBaseConfiguration.create();
            conf.set("hbase.zookeeper.quorum", host);
            // the local file system has no hflush/hsync, which the WAL otherwise demands
            conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
            // no web UI: its JAXB setup fails on Java 17
            conf.setInt("hbase.master.info.port", -1);
            conf.setInt("hbase.regionserver.info.port", -1);
            HBaseTestingUtility util = new HBaseTestingUtility(conf);
            // ZooKeeper and HBase without HDFS: root and WAL folders lie on the local file system
            util.startMiniZKCluster(1, port);
            util.startMiniHBaseCluster(StartMiniClusterOption.builder().numMasters(1).numRegionServers(1).build());
            for (String ns : System.getProperty("hbase.ns", "dm").split(",")) {
                util.getAdmin().createNamespace(NamespaceDescriptor.create(ns.trim()).build());
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    util.shutdownMiniCluster();
                } catch (Exception ex) {
                    System.out.println("HBaseHost.shutdown: " + ex);
                }
            }));
            System.out.println("HBase up, ZooKeeper quorum " + host + ":" + port);
            Thread.currentThread().join();
        } catch (Exception ex) {
            // the ZooKeeper threads would keep the process alive after a failed start
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
