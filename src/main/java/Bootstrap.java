public class Bootstrap {

    public static void main(String[] args) throws Exception {

        System.out.printf("Hello Check Tool!");

    }

}
