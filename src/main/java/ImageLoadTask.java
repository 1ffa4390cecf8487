import javax.microedition.lcdui.Image;

final class ImageLoadTask implements Runnable {
    private final GameCanvas canvas;

    ImageLoadTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            GameCanvas.setPieceImages(new Image[6]);
            GameCanvas.setWorkerFrames(new Image[4]);

            for (int i = 0; i < GameCanvas.getPieceImages().length; ++i) {
                GameCanvas.getPieceImages()[i] = Image.createImage("/res/goldminer/rail" + i + ".png");
                if (i < 4) {
                    GameCanvas.getWorkerFrames()[i] = Image.createImage("/res/goldminer/fall" + i + ".png");
                }
            }

            GameCanvas.setCellImage(Image.createImage("/res/goldminer/tile.png"));
            GameCanvas.setBgTileImage(Image.createImage("/res/goldminer/strip.png"));
            
            
         
            GameCanvas.setLeftHudImage(Image.createImage("/res/goldminer/leftBand.png"));
            GameCanvas.setRightHudImage(Image.createImage("/res/goldminer/rightBand.png"));
            GameCanvas.setTopBorderImage(Image.createImage("/res/goldminer/topBand.png"));
            GameCanvas.setBottomBorderImage(Image.createImage("/res/goldminer/bottomBand.png"));
            GameCanvas.setRailImage(Image.createImage("/res/goldminer/startRail.png"));
            GameCanvas.setRailBarImage(Image.createImage("/res/goldminer/gateStand.png"));
            GameCanvas.setTrolleyImage(Image.createImage("/res/goldminer/gate.png"));
            GameCanvas.setCartImage(Image.createImage("/res/goldminer/trolley.png"));
            GameCanvas.setMenuImageI(Image.createImage("/res/goldminer/playAgain.png")); 
            GameCanvas.setMenuImageK(Image.createImage("/res/goldminer/youlose.png"));
            GameCanvas.setMenuImageJ(Image.createImage("/res/goldminer/you_won.png"));
            GameCanvas.setMenuImagesA(new Image[2]);
            GameCanvas.getMenuImagesA()[0] = Image.createImage("/res/goldminer/yes0.png");
            GameCanvas.getMenuImagesA()[1] = Image.createImage("/res/goldminer/yes1.png");
            GameCanvas.setMenuImagesB(new Image[2]);
            GameCanvas.getMenuImagesB()[0] = Image.createImage("/res/goldminer/no0.png");
            GameCanvas.getMenuImagesB()[1] = Image.createImage("/res/goldminer/no1.png");
            this.canvas.overlayA = Image.createImage("/res/goldminer/touch.png");
            this.canvas.overlayB = Image.createImage("/res/goldminer/touch2Strart.png");
            GameCanvas.setStripeHeight(GameCanvas.getBgTileImage().getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameCanvas.enterLoadingLevel(this.canvas, (byte) 1);
    }
}
